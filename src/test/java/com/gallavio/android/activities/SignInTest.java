package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static com.gallavio.android.TestDevice.gallery;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.localOperationsHandler;
import static com.gallavio.android.TestDevice.onWifi;
import static com.gallavio.android.TestDevice.runJob;
import static com.gallavio.android.TestDevice.runStartedService;
import static com.gallavio.android.TestServer.awaitNextActivity;
import static com.gallavio.android.TestServer.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.jobs.MediaJobsTest;
import com.gallavio.android.jobs.media.autoimport.AutoImportJob;
import com.gallavio.android.jobs.media.transfer.upload.UploadService;
import com.gallavio.android.widget.transfer.notification.UploadTransferNotification;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.jazz.androidsync.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A user signs in from the welcome screen against the replacement server on this machine; the home
 * screen then asks for the storage permission and, once granted, backs up the camera's photos.
 * After a log out another user signs in on the same phone and stays signed in, with her own plan.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private TestServer server;

    @Before
    public void startServer() throws Exception {
        onWifi(RuntimeEnvironment.getApplication());
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void wrongPasswordIsRefusedThenRightOneLeadsHomeWhichAsksForStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity welcome = Robolectric.buildActivity(AndroidWelcomeScreen.class).setup().get();
        welcome.findViewById(R.id.welcomescreen_btnlogin).performClick();
        Intent toLogin = awaitNextActivity(welcome);
        assertEquals(AndroidLoginScreen.class.getName(), toLogin.getComponent().getClassName());

        assertEquals(null, TestServer.signIn("wrong"));
        assertEquals("Not authorized: check the user name and password.", ShadowToast.getTextOfLatestToast());

        Activity home = signInThroughTermsAndEmail(TestServer.USER, TestServer.PASSWORD);
        List<String> tabs = new ArrayList<>();
        for (View tab : views(home.findViewById(R.id.bb_bottom_bar_outer_container), TextView.class)) {
            tabs.add(((TextView) tab).getText().toString());
        }
        assertEquals(Arrays.asList("Gallery", "Highlights", "Family", "Music", "Files"), tabs);

        // a new install holds no storage permission: the disclaimer, then Android's request
        AlertDialog disclaimer = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Gallavio needs these permissions to back up your stuff. Without them it closes.",
                ((TextView) disclaimer.findViewById(android.R.id.message)).getText().toString());
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String[] asked = await(() -> shadowOf(home).getLastRequestedPermission()).requestedPermissions;
        Robolectric.setupContentProvider(MediaJobsTest.FakeMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(asked);
        home.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // without a restart, the photo the camera takes next is imported and uploaded
        cameraPhotoImported(app, "IMG_1.jpg");
        runStartedService(app, UploadService.class);
        assertTrue(new String(server.call("GET", "/sapi/media/picture?action=get", null), StandardCharsets.UTF_8)
                .contains("IMG_1.jpg"));

        // and "Automatic backup" in the settings opens (its folder list needs the watch folders the grant set up)
        Activity settings = Robolectric.buildActivity(AndroidSettingsScreen.class).setup().get();
        settings.findViewById(R.id.settingsadvanced_upload_container).performClick();
        Intent toFolders = awaitNextActivity(settings);
        assertEquals(AndroidWatchfolderSelectionScreen.class.getName(), toFolders.getComponent().getClassName());
        Robolectric.buildActivity(AndroidWatchfolderSelectionScreen.class, toFolders).setup();
    }

    @Test
    public void afterBobLogsOutAnnSignsInAndStaysSignedInWithHerOwnPlan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.setPaid();
        server.signUp("bob", "bobs secret");
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_2.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), HomeGalleryTest.jpeg());
        // bob signs in (terms, Accept, his e-mail): home and his free plan
        Activity home = signInThroughTermsAndEmail("bob", "bobs secret");
        assertFalse("no Edit for bob, on the free plan", editOffered(home, photo));

        logOut();
        server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/profile/generic?action=update",
                "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Ann\",\"lastname\":\"Lee\"}}}}");

        // ann signs in on the same phone (terms, Accept, her e-mail): home with her name (her profile on the
        // server), no storage of bob's, and her paid plan
        home = HomeGalleryTest.signInToHome();
        ((DrawerLayout) views(home.getWindow().getDecorView(), DrawerLayout.class).get(0)).openDrawer(GravityCompat.START);
        idle(500);
        assertEquals("Ann Lee", ((TextView) home.findViewById(R.id.account_item_name)).getText().toString());
        assertEquals("no storage known yet, not bob's", "",
                ((TextView) home.findViewById(R.id.account_item_storage_description)).getText().toString());
        // the header opens her profile: her names and e-mail
        home.findViewById(R.id.account_item_background).performClick();
        Activity profile = Robolectric.buildActivity(AndroidAccountSettingsScreen.class, awaitNextActivity(home)).setup().get();
        List<String> fields = new ArrayList<>();
        for (View field : views(profile.findViewById(R.id.edit_personal_info_property_container), EditText.class)) {
            fields.add(((EditText) field).getText().toString());
        }
        assertEquals(Arrays.asList("Ann", "Lee", "ann@example.com", ""), fields);
        assertTrue("Edit for ann, on the paid plan", editOffered(home, photo));

        // and she is still signed in on the next start
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(AndroidSplashScreen.class, launch).setup().get();
        assertEquals(AndroidMainScreen.class.getName(), awaitNextActivity(splash).getComponent().getClassName());
    }

    @Test
    public void uploadsAnnPausedGoOnForBobAfterTheSwitch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaJobsTest.FakeMediaStore.class, MediaStore.AUTHORITY);
        server.signUp("bob", "bobs secret");
        // ann's camera photo waits in the tray, she taps its Pause and logs out
        HomeGalleryTest.signInToHome();
        cameraPhotoImported(app, "IMG_3.jpg");
        uploadTray(app).actions[0].actionIntent.send();
        idle(300);
        assertEquals("Paused", uploadTray(app).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        logOut();

        // bob's camera photo: the tray offers Pause, and the photo goes up
        signInThroughTermsAndEmail("bob", "bobs secret");
        shadowOf(app).clearStartedServices();
        cameraPhotoImported(app, "IMG_4.jpg");
        assertEquals("Pause", uploadTray(app).actions[0].title.toString());
        runStartedService(app, UploadService.class);
        assertTrue(server.call("bob", "bobs secret", "GET", "/sapi/media/picture?action=get", null).toString().contains("IMG_4.jpg"));
    }

    /** Account settings, Log out, Yes: the welcome screen. */
    static void logOut() throws Exception {
        Activity settings = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.menu_account_profile_logout);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AndroidWelcomeScreen.class.getName(), awaitNextActivity(settings).getComponent().getClassName());
    }

    /** A user new to the server signs in, accepts the terms and gives his e-mail: the home screen. */
    static Activity signInThroughTermsAndEmail(String user, String password) throws Exception {
        Intent toTerms = TestServer.signIn(user, password);
        assertEquals(AndroidTermsOfServiceScreen.class.getName(), toTerms.getComponent().getClassName());

        Activity terms = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class, toTerms).setup().get();
        terms.findViewById(R.id.terms_btnaccept).performClick();
        Intent toEmail = awaitNextActivity(terms);
        assertEquals(AndroidEmailRequestScreen.class.getName(), toEmail.getComponent().getClassName());

        Activity email = Robolectric.buildActivity(AndroidEmailRequestScreen.class, toEmail).setup().get();
        ((EditText) email.findViewById(R.id.emailrequestscreen_lblemail)).setText(user + "@example.com");
        email.findViewById(R.id.emailrequestscreen_btncontinue).performClick();
        Intent toHome = awaitNextActivity(email);
        assertEquals(AndroidMainScreen.class.getName(), toHome.getComponent().getClassName());
        return Robolectric.buildActivity(AndroidMainScreen.class, toHome).setup().get();
    }

    /** The camera takes a photo (dates in seconds) and the app's job on the media store imports it. */
    private static void cameraPhotoImported(Application app, String name) throws Exception {
        Thread.sleep(1000);
        MediaJobsTest.cameraPhoto(name, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getTriggerContentUris() != null
                    && job.getTriggerContentUris()[0].getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                runJob(AutoImportJob.class, job);
            }
        }
    }

    /** The upload notification in the tray, once there. */
    private static Notification uploadTray(Application app) throws Exception {
        return await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(UploadTransferNotification.NOTIFICATION_ID));
    }

    /** Opens the phone's photo from the home screen's gallery: whether the viewer offers Edit. */
    private static boolean editOffered(Activity home, File photo) throws Exception {
        localOperationsHandler(gallery()).handleAddOrUpdateOperation(photo);
        AndroidOpenItemScreen viewer = PhotoEditorTest.openInViewer(home,
                (Long) MediaMetadataUtils.findItemForLocalFile(photo, gallery().getMetadataTable()).getKey());
        idle(1000);
        return PhotoEditorTest.editItem(viewer).isVisible();
    }
}

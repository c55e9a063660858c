package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.startJob;
import static com.gallavio.android.TestServer.awaitNextActivity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.jazz.androidsync.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home screen after sign-in: the gallery lists the server's and the device's photos; logout leads back to welcome. */
@RunWith(RobolectricTestRunner.class)
public class HomeGalleryTest {

    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void galleryListsServerAndDevicePhotos() throws Exception {
        uploadFromAnotherDevice(server, "beach.jpg");
        Activity home = signInToHome();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        FakeMediaStore.photo = photo;
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);

        runJobsScheduledNow();
        GalleryChronologicalView gallery = find(((FragmentActivity) home).getSupportFragmentManager().getFragments(),
                GalleryChronologicalView.class);
        for (int i = 0; i < 50 && gallery.getMetadataAdapter().getItemCount() < 2; i++) {
            idle(100);
        }
        Cursor items = ((CursorRVAdapter) gallery.getMetadataAdapter()).getCursor();
        Table metadata = ((MediaSourcePlugin) AppInitializer.i(home).getRefreshablePluginManager().getSourcePlugin(2048))
                .getMetadataTable();
        TreeSet<String> names = new TreeSet<>();
        for (items.moveToFirst(); !items.isAfterLast(); items.moveToNext()) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(items.getLong(items.getColumnIndex("_id")), metadata);
            names.add(item.getStringField(item.getColIndexOrThrow("name")));
        }
        assertEquals("[IMG_1.jpg, beach.jpg]", names.toString());
    }

    @Test
    public void logoutFromAccountSettingsReturnsToWelcome() throws Exception {
        signInToHome();
        Activity settings = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.menu_account_profile_logout);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = awaitNextActivity(settings);
        assertEquals(AndroidWelcomeScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(true, AppInitializer.i(settings).getConfiguration().isCredentialsCheckPending());
    }

    static Activity signInToHome() throws Exception {
        Intent toTerms = TestServer.signIn(TestServer.PASSWORD);
        Activity terms = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class, toTerms).setup().get();
        terms.findViewById(R.id.terms_btnaccept).performClick();
        Activity email = Robolectric.buildActivity(AndroidEmailRequestScreen.class, awaitNextActivity(terms)).setup().get();
        ((EditText) email.findViewById(R.id.emailrequestscreen_lblemail)).setText("ann@example.com");
        email.findViewById(R.id.emailrequestscreen_btncontinue).performClick();
        return Robolectric.buildActivity(AndroidMainScreen.class, awaitNextActivity(email)).setup().get();
    }

    /** Runs the jobs the app scheduled to run now (refresh, auto import) through their services. */
    private static void runJobsScheduledNow() throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> now = new ArrayList<>();
        for (int i = 0; i < 50 && now.size() < 4; i++) {
            idle(100);
            now.clear();
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (!job.isPeriodic() && job.getMinLatencyMillis() == 0 && job.getTriggerContentUris() == null) {
                    now.add(job);
                }
            }
        }
        for (JobInfo job : now) {
            startJob(Class.forName(job.getService().getClassName()).asSubclass(JobService.class), job);
        }
    }

    static <T> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T inner = find(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static String uploadFromAnotherDevice(TestServer server, String name) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return server.upload(name, jpeg.toByteArray());
    }

    /** MediaStore's provider on this device: the one photo the camera wrote. */
    public static class FakeMediaStore extends ContentProvider {
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            if (!uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                return cursor;
            }
            List<Object> row = new ArrayList<>();
            for (String column : columns) {
                row.add(value(column));
            }
            cursor.addRow(row);
            return cursor;
        }

        private static Object value(String column) {
            switch (column) {
                case MediaStore.MediaColumns._ID: return 1;
                case MediaStore.MediaColumns.DATA: return photo.getAbsolutePath();
                case MediaStore.MediaColumns.SIZE: return photo.length();
                case MediaStore.MediaColumns.DISPLAY_NAME: return photo.getName();
                case MediaStore.MediaColumns.TITLE: return "IMG_1";
                case MediaStore.MediaColumns.MIME_TYPE: return "image/jpeg";
                case MediaStore.MediaColumns.DATE_ADDED:
                case MediaStore.MediaColumns.DATE_MODIFIED: return photo.lastModified() / 1000;
                case MediaStore.Images.Media.DATE_TAKEN: return photo.lastModified();
                case MediaStore.Images.Media.BUCKET_ID: return photo.getParent().toLowerCase().hashCode();
                case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return photo.getParentFile().getName();
                case MediaStore.MediaColumns.WIDTH: return 64;
                case MediaStore.MediaColumns.HEIGHT: return 48;
                default: return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

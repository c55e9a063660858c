/*
 * Backs up phone data with SnapshotsBackupJob and restores SMS from the server under Robolectric.
 * Setup puts the device on Wi-Fi, grants call log and SMS permissions, and registers
 * FakePhoneProvider under the sms, call log and mms-sms authorities. backUpAndUpload seeds an
 * installed app, one call and one SMS, signs in as a paid user, and enables auto backup. It then
 * runs the scheduled job, checks the three gzipped files it leaves in the app's files directory,
 * and runs UploadService to send them. The restore tests then either feed a restore event to
 * SMSBackupScreenController or click through AndroidSmsBackupScreen and answer its activity
 * requests by hand.
 */
package com.gallavio.android.jobs;

import static com.gallavio.android.TestDevice.onWifi;
import static com.gallavio.android.TestDevice.runJob;
import static com.gallavio.android.TestDevice.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.AndroidSmsBackupScreen;
import com.gallavio.android.controller.SMSBackupScreenController;
import com.gallavio.android.controller.SnapshotBackupScreenController;
import com.gallavio.android.controller.snapshotbackup.SmsSnapshotBackupController;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.jazz.androidsync.R;
import io.reactivex.Observable;
import com.gallavio.android.jobs.media.transfer.upload.UploadService;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

/**
 * With phone backup active, SnapshotsBackupJob writes the app list, call log and SMS of the
 * phone as gzipped JSON files, and the upload sends them to the user's files on the server. The
 * SMS backup on the server is restored to the phone through the SMS backup screen's controller; a
 * restore on the screen offers the default SMS role back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotsBackupJobTest {

    private TestServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device goes on Wi-Fi before any job is scheduled.
        onWifi(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // One provider class serves all three authorities: table() maps "sms" to the sms table and
        // any other authority to calls, while mms-sms queries are answered with a thread id.
        Robolectric.setupContentProvider(FakePhoneProvider.class, "sms");
        Robolectric.setupContentProvider(FakePhoneProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(FakePhoneProvider.class, "mms-sms");
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        // Each test starts its own server in startServer.
        server.stop();
    }

    /** On a new phone the SMS come back from the backup file on the server. */
    @Test
    public void phoneIsBackedUpToTheServerAndSmsAreRestoredFromIt() throws Exception {
        backUpAndUpload();
        // The server's file list is read as text, and each check looks for a name carrying
        // Build.MODEL.
        String files = new String(server.call("GET", "/sapi/media/file?action=get", null), StandardCharsets.UTF_8);
        assertTrue(files, files.contains("App_list_" + Build.MODEL + ".appbk"));
        assertTrue(files, files.contains("Call_Log_" + Build.MODEL + ".callbk"));
        String name = "SMS_" + Build.MODEL + ".smsbk";
        assertTrue(files, files.contains(name));

        // Deleting the local copy, asserted to exist, makes the restore work from the server's
        // copy.
        assertTrue(new File(app.getFilesDir(), name).delete());
        // With no id segment, where() keeps the null selection, so every SMS row is deleted.
        app.getContentResolver().delete(Uri.parse("content://sms/"), null, null);
        MediaSourcePlugin filesSource = (MediaSourcePlugin) Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.FILES_ID);
        // The uploaded backup is found by file name in the files source's metadata table; its key
        // is the item id the restore takes.
        Tuple backup = MediaMetadataUtils.findItemWithValues(new String[] { "name" }, new Object[] { name },
                filesSource.getMetadataTable());
        // The controller gets a single restore event, and blockingLast waits for the state stream
        // to end and takes its final state.
        SnapshotBackupScreenController.UIState last = new SMSBackupScreenController(app,
                Observable.just(new SnapshotBackupScreenController.UIEventRestoreFile((Long) backup.getKey())))
                .getUiStates().blockingLast();
        assertTrue(String.valueOf(last), last instanceof SnapshotBackupScreenController.UIStateSuccessRestore);
        // Exactly one SMS must come back, with the body backed up.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("See you at eight", c.getString(c.getColumnIndex("body")));
        }
    }

    /** A restore on the SMS backup screen takes the default SMS role for the while, then offers it back to the app it was taken from. */
    @Test
    public void smsRestoreOnTheScreenOffersTheDefaultSmsRoleBack() throws Exception {
        // Telephony is turned on and another package is made the default SMS app, so the screen
        // has to ask for the role.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        ContentValues sms = new ContentValues();
        sms.put("address", "+39 055 777");
        sms.put("body", "See you at eight");
        sms.put("type", 1);
        // The SMS gives the backup something to write.
        app.getContentResolver().insert(Uri.parse("content://sms/"), sms);
        TestServer.signIn(TestServer.PASSWORD);
        // setup() takes the activity through create, start and resume, so the buttons can be
        // clicked.
        Activity screen = Robolectric.buildActivity(AndroidSmsBackupScreen.class).setup().get();
        screen.findViewById(R.id.snapshot_backup).performClick();
        MediaSourcePlugin filesSource = (MediaSourcePlugin) Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.FILES_ID);
        // Polls until the backup started by the click shows up in the files source's table.
        Tuple backup = TestDevice.await(() -> MediaMetadataUtils.findItemWithValues(new String[] { "name" },
                new Object[] { "SMS_" + Build.MODEL + ".smsbk" }, filesSource.getMetadataTable()));

        // Restore: the user lets the app be the default SMS app, and picks the backup
        screen.findViewById(R.id.snapshot_restore).performClick();
        // The first activity started for a result is taken as the default SMS role request. The
        // app is made the default before the OK result, as a user accepting would leave it.
        ShadowActivity.IntentForResult change = TestDevice.await(() -> shadowOf(screen).getNextStartedActivityForResult());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(screen).receiveResult(change.intent, Activity.RESULT_OK, null);
        // The next request is taken as the item picker; its result hands back the backup's key as
        // the picked item id.
        ShadowActivity.IntentForResult pick = TestDevice.await(() -> shadowOf(screen).getNextStartedActivityForResult());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(AndroidPickItemsFromSource.RESULT_ITEM_IDS, new long[] { (Long) backup.getKey() }));

        // Waits for an AlertDialog and confirms it with its positive button.
        TestDevice.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Because await keeps polling on null, an empty queue means wait again. Each started
        // activity that is not a change-default request is taken off the queue and skipped, so the
        // wait ends at the first ACTION_CHANGE_DEFAULT.
        ShadowActivity.IntentForResult giveBack = TestDevice.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            return next == null || Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(next.intent.getAction()) ? next : null;
        });
        // The role must be offered back to the package that was the default before the restore.
        assertEquals("com.example.sms", giveBack.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    private void backUpAndUpload() throws Exception {
        // An installed package whose name the app list backup must contain.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "+39 055 999");
        // Call and SMS dates are in milliseconds.
        call.put(CallLog.Calls.DATE, 1500000000000L);
        call.put(CallLog.Calls.DURATION, 42);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues sms = new ContentValues();
        sms.put("address", "+39 055 777");
        sms.put("body", "See you at eight");
        sms.put("date", 1500000001000L);
        sms.put("type", 1);
        app.getContentResolver().insert(Uri.parse("content://sms/"), sms);

        TestServer.signIn(TestServer.PASSWORD);
        // The server marks the user as paid before auto backup is turned on.
        server.setPaid();
        // Enabling auto backup is what leaves the SnapshotsBackupJob pending, under the hash of
        // its simple class name.
        new SmsSnapshotBackupController(app).setAutoBackupEnabled(true);

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // runJob must return false. The gzipped files are then checked locally before the upload.
        assertFalse(runJob(SnapshotsBackupJob.class,
                scheduler.getPendingJob(SnapshotsBackupJob.class.getSimpleName().hashCode())));
        assertTrue(gunzip("App_list_" + Build.MODEL + ".appbk").contains("com.example.maps"));
        assertTrue(gunzip("Call_Log_" + Build.MODEL + ".callbk").contains("+39 055 999"));
        assertTrue(gunzip("SMS_" + Build.MODEL + ".smsbk").contains("See you at eight"));

        // The upload service is started and run, which sends the backup files to the server.
        runStartedService(app, UploadService.class);
    }

    private String gunzip(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // The file must exist first, so a missing backup fails with its name and not as an I/O
        // error.
        assertTrue(name, file.exists());
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            // The whole stream is read, decompressed, and decoded as UTF-8 for the contains
            // checks.
            return new String(TestServer.read(in), StandardCharsets.UTF_8);
        }
    }

    /** The SMS and call log providers of a phone, in SQLite. */
    public static class FakePhoneProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database holding both tables; the sms columns with defaults need not be
            // supplied on insert.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, thread_id INTEGER,"
                    + " address TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0,"
                    + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, subject TEXT, body TEXT,"
                    + " protocol INTEGER DEFAULT 0, service_center TEXT)");
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                    + " duration INTEGER, type INTEGER, new INTEGER DEFAULT 1)");
            return true;
        }

        /**
         * Only the "sms" authority uses the sms table; the call log authority and any other use
         * calls.
         */
        private static String table(Uri uri) {
            return "sms".equals(uri.getAuthority()) ? "sms" : "calls";
        }

        private static String where(Uri uri, String selection) {
            String id = uri.getPathSegments().size() > ("sms".equals(uri.getAuthority()) ? 0 : 1)
                    ? uri.getLastPathSegment() : null;
            return id == null ? selection : "_id = " + Long.parseLong(id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if ("mms-sms".equals(uri.getAuthority())) {
                // threadID: one conversation per recipient
                MatrixCursor thread = new MatrixCursor(new String[] { "_id" });
                // The recipient's hash masked to 16 bits gives an id from 0 to 65535. The same
                // recipient always maps to the same thread.
                thread.addRow(new Object[] { (long) uri.getQueryParameter("recipient").hashCode() & 0xffff });
                return thread;
            }
            return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the insert Uri.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Update and delete use the same id-or-selection rule as query.
            return db.update(table(uri), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}

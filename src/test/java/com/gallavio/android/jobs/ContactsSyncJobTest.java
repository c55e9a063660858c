/*
 * Tests ContactsSyncJob and the contacts on/off switch against a TestServer. A
 * FakeContactsProvider is registered under ContactsContract.AUTHORITY in place of the phone's
 * contacts store. startServer grants the contacts and accounts permissions, adds one account and
 * installs the provider, all before the server starts. The provider keeps raw_contacts and data in
 * an in-memory SQLite database. Writes made without CALLER_IS_SYNCADAPTER=true mark raw contacts
 * dirty, and deletes then only flag them; writes with that flag leave the markers alone and really
 * delete. Jobs are looked up in JobScheduler by the hashCode of "Periodic", "Reset" or "Single"
 * followed by the job's simple class name.
 */
package com.gallavio.android.jobs;

import static com.gallavio.android.TestDevice.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.CompoundButton;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.AndroidContactsScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.jazz.androidsync.R;
import com.gallavio.client.engine.SyncTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's address book goes to the server through ContactsSyncJob (SyncML, vCard 2.1) and
 * comes back from it on a reset from the server; the contacts switch of More → Contacts stores the
 * setting and schedules the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncJobTest {

    /**
     * Started by startServer and stopped by stopServer, once per test.
     */
    private TestServer server;

    @Before
    public void startServer() throws Exception {
        // a phone with its Google address book, whose user has let the app read contacts
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before any code under test can try to read contacts or accounts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        // Registered before the server starts and before any sign-in, so every resolver call on
        // the contacts authority reaches the fake.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void contactsAreBackedUpAndRestoredFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "ann@example.com");
        values.put(RawContacts.ACCOUNT_TYPE, "com.google");
        // No sync-adapter flag, so the fake's touch marks the new raw contact: dirty goes 0 to 1
        // and version 1 to 2, and the two addData calls raise version to 4.
        long id = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, values));
        addData(app, id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME, "Rossi", StructuredName.GIVEN_NAME, "Anna");
        addData(app, id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+39 055 123456", Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));

        // signing in schedules the contacts sync
        TestServer.signIn(TestServer.PASSWORD);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id is the hashCode of the string "Periodic" plus the simple class name, matching
        // how the job was scheduled at sign-in.
        JobInfo periodic = scheduler.getPendingJob(("Periodic" + ContactsSyncJob.class.getSimpleName()).hashCode());
        assertNotNull(periodic);
        // runJob must return false, which the assertion message reads as the first sync being
        // done.
        assertFalse("the first sync is done", runJob(ContactsSyncJob.class, periodic));

        // a new phone: the address book is empty and is restored from the server
        app.getContentResolver().delete(RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
        // The delete above carries the sync-adapter flag, so rows are really removed, together
        // with their data rows. The reset job then has to restore the contacts from the server.
        ContactsSyncJob.scheduleReset(app, SyncTask.REFRESH_FROM_SERVER);
        runJob(ContactsSyncJob.class, scheduler.getPendingJob(("Reset" + ContactsSyncJob.class.getSimpleName()).hashCode()));
        // Only the phone row's DATA1 is read back; it must hold the same number that was written
        // before the wipe.
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1 },
                Data.MIMETYPE + "=?", new String[] { Phone.CONTENT_ITEM_TYPE }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("+39 055 123456", c.getString(0));
        }
    }

    @Test
    public void contactsSwitchStoresTheSettingAndSchedulesTheSync() throws Exception {
        TestServer.signIn(TestServer.PASSWORD);
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Activity screen = Robolectric.buildActivity(AndroidContactsScreen.class).setup().get();
        CompoundButton onOff = screen.findViewById(R.id.sourcebasicsettings_btnOnOff);
        SourcePlugin contacts = Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.CONTACTS_ID);

        // Signing in leaves contacts enabled, so the first click turns them off and cancels the
        // periodic job, and the second turns them on and leaves a "Single" job pending.
        onOff.performClick();
        assertFalse(contacts.getConfig().getEnabled());
        assertNull(scheduler.getPendingJob(("Periodic" + ContactsSyncJob.class.getSimpleName()).hashCode()));
        onOff.performClick();
        assertTrue(contacts.getConfig().getEnabled());
        assertNotNull(scheduler.getPendingJob(("Single" + ContactsSyncJob.class.getSimpleName()).hashCode()));
    }

    /**
     * Takes column/value pairs in turn, e.g. (Phone.NUMBER, n, Phone.TYPE, t) gives two puts. An
     * odd-length array throws on its last column. The insert goes through the resolver, so the
     * fake marks the owning raw contact dirty.
     */
    private static void addData(Context context, long rawContactId, String mimeType, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        context.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /** The contacts provider of a phone: raw contacts with their data rows, in SQLite. */
    public static class FakeContactsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database that lives only as long as this provider
            // object.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, sourceid TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0,"
                    + " version INTEGER DEFAULT 1)");
            // Columns data1 to data15 are all TEXT, so numeric values such as Phone.TYPE are
            // stored as strings.
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER, mimetype TEXT");
            for (int i = 1; i <= 15; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            db.execSQL(data.append(')').toString());
            db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)");
            // One row per raw contact not flagged deleted. display_name comes from the data1 of
            // that contact's structured-name row, and is null when it has none.
            db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, r._id AS lookup, (SELECT data1 FROM data d"
                    + " WHERE d.raw_contact_id = r._id AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                    + "') AS display_name FROM raw_contacts r WHERE r.deleted = 0");
            return true;
        }

        private static boolean bySyncAdapter(Uri uri) {
            // Only the literal "true" counts; a missing or other value is treated as an app write.
            return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
        }

        private static String where(Uri uri, String selection) {
            // A URI with an id segment, e.g. raw_contacts/7, gives "_id = 7", and a selection then
            // makes "_id = 7 AND (selection)". With neither, the result is null, which matches all
            // rows; a non-numeric id throws NumberFormatException.
            String id = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
            String byId = id == null ? null : "_id = " + Long.parseLong(id);
            return selection == null ? byId : byId == null ? selection : byId + " AND (" + selection + ")";
        }

        private void touch(Uri uri, String rawContactsWhere, String[] args) {
            // Sync-adapter writes skip the markers, so data written by the sync is not seen as a
            // local change.
            if (!bySyncAdapter(uri)) {
                db.execSQL("UPDATE raw_contacts SET dirty = 1, version = version + 1 WHERE " + rawContactsWhere, args);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The first path segment is used as the table or view name, so a URI only works if it
            // names raw_contacts, data, settings or contacts.
            return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String table = uri.getPathSegments().get(0);
            // db.insert returns -1 if the row is not added, and that id still ends up in the
            // returned URI and the touch clause.
            long id = db.insert(table, null, values);
            if ("raw_contacts".equals(table)) {
                touch(uri, "_id = " + id, new String[0]);
            } else if ("data".equals(table)) {
                // A data row marks its owning raw contact; with no RAW_CONTACT_ID the clause reads
                // "_id = null" and marks nothing.
                touch(uri, "_id = " + values.getAsLong(Data.RAW_CONTACT_ID), new String[0]);
            }
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates set no dirty flag and change no version.
            return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            String table = uri.getPathSegments().get(0);
            String where = where(uri, selection);
            // Deleting through a contacts URI becomes a delete of the raw contact with the same
            // id, since the view's _id is the raw contact's _id.
            if ("contacts".equals(table)) {
                table = "raw_contacts";
                where = "_id = " + Long.parseLong(uri.getLastPathSegment());
            }
            // An app delete of a raw contact only sets deleted and dirty, so the row stays for the
            // sync to report, and the view stops showing it.
            if ("raw_contacts".equals(table) && !bySyncAdapter(uri)) {
                ContentValues deleted = new ContentValues();
                deleted.put(RawContacts.DELETED, 1);
                deleted.put(RawContacts.DIRTY, 1);
                return db.update(table, deleted, where, args);
            }
            int count = db.delete(table, where, args);
            // After a real delete, data rows whose raw contact is gone are removed too, so a
            // sync-adapter wipe of raw_contacts leaves no data behind.
            db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
            return count;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}

/*
 * Sync source for contacts that turns sync items into Contact objects and back through the given
 * ContactManager, with vCard content in UTF-8. Key listing, counting and reading pass straight to
 * the manager. Each add or update is queued and committed at once, so every item has its provider
 * key before the changes tracker is updated. A manager IOException becomes a SyncException with
 * code 400 on reads and a NonBlockingSyncException on writes.
 */
package com.gallavio.android.source.pim.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The contacts sync source: items are vCards, stored through the contact manager; local changes
 * come from the changes tracker.
 */
public class ContactSyncSource extends TrackableSyncSource {

    private static final String TAG_LOG = "ContactSyncSource";

    private final Controller controller;
    private final ContactSourcePlugin plugin;
    private final ContactManager contactManager;

    public ContactSyncSource(SourceConfig config, ChangesTracker tracker, Controller controller,
                             ContactSourcePlugin plugin, ContactManager contactManager) {
        super(config, tracker);
        this.controller = controller;
        this.plugin = plugin;
        this.contactManager = contactManager;
    }

    @Override
    public Enumeration getAllItemsKeys() throws SyncException {
        try {
            return contactManager.getAllKeys();
        } catch (IOException e) {
            throw new SyncException(400, "Cannot read the contacts: " + e.getMessage());
        }
    }

    @Override
    public int getAllItemsCount() throws SyncException {
        try {
            return contactManager.getAllCount();
        } catch (IOException e) {
            throw new SyncException(400, "Cannot count the contacts: " + e.getMessage());
        }
    }

    @Override
    protected SyncItem getItemContent(SyncItem item) throws SyncException {
        try {
            // The item keeps its key and is filled with this source's type and the contact's vCard
            // bytes.
            Contact contact = contactManager.load(item.getKey());
            item.setType(getType());
            item.setContent(contact.toVCard().getBytes("UTF-8"));
            return item;
        } catch (IOException e) {
            throw new SyncException(400, "Cannot read contact " + item.getKey() + ": " + e.getMessage());
        }
    }

    /**
     * The contact gets its local key, which the item takes on.
     */
    @Override
    protected int addItem(SyncItem item) throws SyncException {
        try {
            contactManager.add(parse(item));
            // Committing at once yields the new raw contact id, and the first returned key is
            // taken as this item's key before the tracker is updated.
            Vector keys = contactManager.commit();
            // With no key returned, the method returns 1 and touches neither the item's key nor
            // the tracker.
            if (keys.isEmpty()) {
                return 1;
            }
            item.setKey((String) keys.firstElement());
            return updateTracker(item);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot add contact", e);
            throw new NonBlockingSyncException(400, e.getMessage());
        }
    }

    @Override
    protected int updateItem(SyncItem item) throws SyncException {
        try {
            contactManager.update(item.getKey(), parse(item));
            contactManager.commit();
            return updateTracker(item);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot update contact " + item.getKey(), e);
            throw new NonBlockingSyncException(400, e.getMessage());
        }
    }

    @Override
    public int deleteItem(String key) throws SyncException {
        try {
            // When the manager may not delete, it returns normally and super.deleteItem still
            // runs.
            contactManager.delete(key);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot delete contact " + key, e);
            throw new NonBlockingSyncException(400, e.getMessage());
        }
        return super.deleteItem(key);
    }

    private Contact parse(SyncItem item) throws UnsupportedEncodingException {
        return Contact.fromVCard(new String(item.getContent(), "UTF-8"));
    }

    /**
     * Moves the sync state kept by the version cache tracker to the contacts provider flags: a
     * cached contact is synced (SOURCE_ID set), and dirty if its version moved since. The cache is
     * emptied.
     */
    public static void migrateToDirtyChangesTracker(SourceConfig config, ContactManager contactManager,
                                                    Context context) throws IOException {
        // The store is named after the source config and holds a version string for each raw
        // contact id.
        StringKeyValueSQLiteStore store = new StringKeyValueSQLiteStore(context,
                AppInitializer.i(context).getCustomization().getGallavioSQLiteDbName(), config.getName());
        store.load();
        Enumeration<String> keys = store.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), Long.parseLong(key));
            // Only the current VERSION column is read; a null cursor or a raw contact that no
            // longer exists skips the key.
            Cursor cursor = context.getContentResolver().query(uri, new String[] { RawContacts.VERSION }, null, null, null);
            if (cursor == null) {
                continue;
            }
            try {
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put(RawContacts.SOURCE_ID, key);
                    // For example, key 42 cached as 7 gets DIRTY 0 when the provider version is 7
                    // and DIRTY 1 when it is 9; SOURCE_ID is set to the key either way.
                    values.put(RawContacts.DIRTY, String.valueOf(cursor.getLong(0)).equals(store.get(key)) ? 0 : 1);
                    context.getContentResolver().update(uri, values, null, null);
                }
            } finally {
                cursor.close();
            }
        }
        // The store is emptied only after every key is handled; an exception, such as a
        // non-numeric key in Long.parseLong, leaves it intact.
        store.reset();
        Log.info(TAG_LOG, "Contacts changes tracker migrated for account " + contactManager.getAccountName());
    }
}

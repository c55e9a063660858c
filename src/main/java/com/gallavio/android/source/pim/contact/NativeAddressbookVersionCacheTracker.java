/*
 * Finds local contact changes by comparing the VERSION of each raw contact in the ContactManager's
 * account with the version stored for its key at the last confirmed sync. begin loads the store,
 * reads the current versions and fills the new, updated and deleted lists. setItemsStatus and
 * removeItem update the store as items are confirmed. end saves the store and drops all per-sync
 * state. hasChanges reloads the store and compares it on its own.
 */
package com.gallavio.android.source.pim.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Local contact changes in a native address book, whose DIRTY flag belongs to its own sync
 * adapter: the VERSION of each raw contact at its last sync is kept in a key-value store. A
 * contact not in the store is new, one whose version moved is updated, a stored one gone is
 * deleted.
 */
public class NativeAddressbookVersionCacheTracker implements ChangesTracker {

    private static final String TAG_LOG = "NativeAddressbookVersionCacheTracker";

    /**
     * Maps a raw contact _ID string to the VERSION, as a decimal string, that the contact had when
     * last confirmed.
     */
    private final StringKeyValueSQLiteStore store;
    private final Context context;
    private final ContactManager contactManager;

    private Vector<String> newItems;
    private Vector<String> updatedItems;
    private Vector<String> deletedItems;
    /**
     * Snapshot of _ID to VERSION, taken in begin and cleared in end.
     */
    private Map<String, String> currentVersions;

    public NativeAddressbookVersionCacheTracker(StringKeyValueSQLiteStore store, Context context,
                                                ContactManager contactManager) {
        this.store = store;
        this.context = context;
        this.contactManager = contactManager;
    }

    @Override
    public void setSyncSource(TrackableSyncSource source) {
    }

    @Override
    public void begin(int syncMode, boolean resume) throws TrackerException {
        newItems = new Vector<String>();
        updatedItems = new Vector<String>();
        deletedItems = new Vector<String>();
        try {
            store.load();
        } catch (IOException e) {
            throw new TrackerException("Cannot load the version cache: " + e.getMessage());
        }
        currentVersions = readCurrentVersions();
        // Versions are read in every mode, but the lists are filled only for modes 200 and 202.
        // Modes 201 and 203 also empty the store, so keys are stored anew as they are confirmed.
        // Any other mode leaves the store as loaded.
        if (syncMode != 200 && syncMode != 202) {
            if (syncMode == 201 || syncMode == 203) {
                // Everything is sent again: the cache starts over
                resetStore();
            }
            return;
        }
        // A key missing from the store is new, and a stored version that differs is updated.
        // Example: current 7 and stored 5 gives updated; current 7 and stored 7 gives nothing.
        for (Map.Entry<String, String> entry : currentVersions.entrySet()) {
            String stored = store.get(entry.getKey());
            if (stored == null) {
                newItems.add(entry.getKey());
            } else if (!stored.equals(entry.getValue())) {
                updatedItems.add(entry.getKey());
            }
        }
        // A second pass over the stored keys reports as deleted each contact the query no longer
        // returns, whether it was removed or flagged DELETED.
        Enumeration<String> keys = store.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (!currentVersions.containsKey(key)) {
                deletedItems.add(key);
            }
        }
    }

    @Override
    public void end() throws TrackerException {
        try {
            store.save();
        } catch (IOException e) {
            throw new TrackerException("Cannot save the version cache: " + e.getMessage());
        } finally {
            newItems = null;
            updatedItems = null;
            deletedItems = null;
            currentVersions = null;
        }
    }

    @Override
    public Enumeration getNewItems() throws TrackerException {
        return newItems != null ? newItems.elements() : null;
    }

    @Override
    public Enumeration getUpdatedItems() throws TrackerException {
        return updatedItems != null ? updatedItems.elements() : null;
    }

    @Override
    public Enumeration getDeletedItems() throws TrackerException {
        return deletedItems != null ? deletedItems.elements() : null;
    }

    @Override
    public void setItemsStatus(Vector items) throws TrackerException {
        for (int i = 0; i < items.size(); i++) {
            ItemStatus status = (ItemStatus) items.elementAt(i);
            if (status.getStatus() >= 200 && status.getStatus() < 300) {
                char state = deletedItems != null && deletedItems.contains(status.getKey()) ? 'D' : 'U';
                removeItem(new SyncItem(status.getKey(), null, state, null));
            }
        }
    }

    @Override
    public boolean removeItem(SyncItem item) throws TrackerException {
        if (item.getState() == 'D') {
            // Dropping the key means a later begin no longer reports it.
            store.remove(item.getKey());
        } else {
            // Items written from the server have a new version: read it now
            String version = readVersion(item.getKey());
            if (version != null) {
                store.put(item.getKey(), version);
            }
        }
        return true;
    }

    @Override
    public boolean filterItem(String key, boolean fromLocalClient) {
        return false;
    }

    @Override
    public boolean hasChanges() {
        try {
            store.load();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot load the version cache", e);
            // When the store cannot be loaded, changes are assumed rather than missed.
            return true;
        }
        Map<String, String> versions = readCurrentVersions();
        int stored = 0;
        Enumeration<String> keys = store.keys();
        while (keys.hasMoreElements()) {
            keys.nextElement();
            stored++;
        }
        // Different counts already prove a change. Equal counts still need the per-key check
        // below, since one contact added and another removed leave the count the same.
        if (stored != versions.size()) {
            return true;
        }
        for (Map.Entry<String, String> entry : versions.entrySet()) {
            // Calling equals on the current value handles a key absent from the store: get returns
            // null and equals is false.
            if (!entry.getValue().equals(store.get(entry.getKey()))) {
                return true;
            }
        }
        return false;
    }

    private void resetStore() throws TrackerException {
        try {
            store.reset();
        } catch (IOException e) {
            throw new TrackerException("Cannot reset the version cache: " + e.getMessage());
        }
    }

    private Map<String, String> readCurrentVersions() {
        Map<String, String> versions = new HashMap<String, String>();
        Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID, RawContacts.VERSION },
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "<>1",
                new String[] { contactManager.getAccountName(), contactManager.getAccountType() }, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Both columns are stored as decimal strings so they compare with the store's
                    // string values. Rows flagged DELETED are excluded by the query, so they count
                    // as gone.
                    versions.put(String.valueOf(cursor.getLong(0)), String.valueOf(cursor.getLong(1)));
                }
            } finally {
                cursor.close();
            }
        }
        return versions;
    }

    private String readVersion(String key) {
        Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts.VERSION }, RawContacts._ID + "=?", new String[] { key }, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Unlike readCurrentVersions, this looks up the _ID with no account or DELETED filter.
            return cursor.moveToFirst() ? String.valueOf(cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }
}

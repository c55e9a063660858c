/*
 * Finds local contact changes for one sync by reading the raw contact rows of the ContactManager's
 * account through their SOURCE_ID, DIRTY and DELETED columns. begin fills the new, updated and
 * deleted key lists and the getters hand them out. setItemsStatus and removeItem write each
 * confirmed result back into the provider, and end drops the lists. Outside the begin to end
 * window the getters return null. hasChanges runs its own query and does not need begin.
 */
package com.gallavio.android.source.pim.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Local contact changes from the contacts provider's own flags: a raw contact never synced has
 * no SOURCE_ID (new), a synced one edited since is DIRTY (updated), a removed one is DELETED.
 * Once in sync, SOURCE_ID is set and DIRTY cleared; deleted rows are removed for good.
 */
public class DirtyChangesTracker implements ChangesTracker {

    private static final String TAG_LOG = "DirtyChangesTracker";

    protected final Context context;
    protected final ContactManager contactManager;
    protected TrackableSyncSource syncSource;

    /**
     * Keys are raw contact _ID values written as decimal strings.
     */
    private Vector<String> newItems;
    private Vector<String> updatedItems;
    private Vector<String> deletedItems;

    public DirtyChangesTracker(Context context, ContactManager contactManager) {
        this.context = context;
        this.contactManager = contactManager;
    }

    @Override
    public void setSyncSource(TrackableSyncSource source) {
        this.syncSource = source;
    }

    @Override
    public void begin(int syncMode, boolean resume) throws TrackerException {
        newItems = new Vector<String>();
        updatedItems = new Vector<String>();
        deletedItems = new Vector<String>();
        // Only sync modes 200 and 202 scan the provider. Any other mode returns with the three
        // lists empty, so the getters give empty enumerations rather than null.
        if (syncMode != 200 && syncMode != 202) {
            return;
        }
        Cursor cursor = queryAccountContacts(new String[] { RawContacts._ID, RawContacts.SOURCE_ID,
                RawContacts.DIRTY, RawContacts.DELETED }, null);
        try {
            while (cursor.moveToNext()) {
                String key = String.valueOf(cursor.getLong(0));
                boolean synced = !cursor.isNull(1);
                // DELETED is checked first. A deleted row with no SOURCE_ID was never sent, so it
                // goes in no list. An undeleted row with no SOURCE_ID is new whatever DIRTY says,
                // and only a synced, undeleted row is tested for DIRTY. Example: SOURCE_ID set,
                // DIRTY 1, DELETED 0 gives updated.
                if (cursor.getInt(3) == 1) {
                    if (synced) {
                        deletedItems.add(key);
                    }
                } else if (!synced) {
                    newItems.add(key);
                } else if (cursor.getInt(2) == 1) {
                    updatedItems.add(key);
                }
            }
        } finally {
            cursor.close();
        }
        Log.debug(TAG_LOG, "Changes: new=" + newItems.size() + " updated=" + updatedItems.size()
                + " deleted=" + deletedItems.size());
    }

    @Override
    public void end() throws TrackerException {
        newItems = null;
        updatedItems = null;
        deletedItems = null;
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
                // Only statuses from 200 to 299 are applied. A key that begin put in the deleted
                // list is removed from the provider, and any other key is marked synced. After end
                // the list is null, so every key is then treated as 'U'.
                char state = deletedItems != null && deletedItems.contains(status.getKey()) ? 'D' : 'U';
                removeItem(new SyncItem(status.getKey(), null, state, null));
            }
        }
    }

    @Override
    public boolean removeItem(SyncItem item) throws TrackerException {
        try {
            // The sync adapter URI lets the provider remove a row for good and lets DIRTY stay
            // cleared. A key that is not a number makes parseLong throw, and that is wrapped
            // below.
            Uri uri = ContentUris.withAppendedId(syncAdapterUri(), Long.parseLong(item.getKey()));
            if (item.getState() == 'D') {
                context.getContentResolver().delete(uri, null, null);
            } else {
                ContentValues values = new ContentValues();
                // SOURCE_ID is filled with the local key itself, which makes the next begin see
                // the row as synced.
                values.put(RawContacts.SOURCE_ID, item.getKey());
                values.put(RawContacts.DIRTY, 0);
                context.getContentResolver().update(uri, values, null, null);
            }
            return true;
        } catch (Exception e) {
            throw new TrackerException("Cannot mark contact " + item.getKey() + " as synced: " + e.getMessage());
        }
    }

    @Override
    public boolean filterItem(String key, boolean fromLocalClient) {
        return false;
    }

    @Override
    public boolean hasChanges() {
        // Matches rows that are DIRTY or have no SOURCE_ID, leaving out deleted rows that never
        // had a SOURCE_ID. So a contact created and removed before any sync is not a change.
        Cursor cursor = queryAccountContacts(new String[] { RawContacts._ID },
                "(" + RawContacts.DIRTY + "=1 OR " + RawContacts.SOURCE_ID + " IS NULL) AND NOT ("
                        + RawContacts.DELETED + "=1 AND " + RawContacts.SOURCE_ID + " IS NULL)");
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    protected Cursor queryAccountContacts(String[] projection, String extraSelection) {
        String selection = RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";
        if (extraSelection != null) {
            selection += " AND " + extraSelection;
        }
        Cursor cursor = context.getContentResolver().query(syncAdapterUri(), projection, selection,
                new String[] { contactManager.getAccountName(), contactManager.getAccountType() }, null);
        // A null cursor becomes an empty MatrixCursor with the same columns, so callers can loop
        // and close without a null check.
        return cursor != null ? cursor : new android.database.MatrixCursor(projection);
    }

    private Uri syncAdapterUri() {
        return RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}

/*
 * Maps Contact objects onto the raw contacts and data rows of one account in the Android contacts
 * provider. Reads and both delete methods act on the provider at once, while add and update only
 * queue ContentProviderOperation entries in ops. The queue is applied by commitSingleBatch, either
 * when it reaches the limit in add or update or when commit is called. The keys of inserted raw
 * contacts gather in addedKeys across batches until commit hands them out. Every write carries the
 * sync-adapter query flag.
 */
package com.gallavio.android.source.pim.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.source.AbstractDataManager;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The contacts of one address book account (name and type given by the subclass), read from and
 * written to the Android contacts provider. Additions and changes are queued as provider
 * operations and applied in batches.
 */
public abstract class ContactManager extends AbstractDataManager<Contact> {

    private static final String TAG_LOG = "ContactManager";

    protected static final Uri RAW_CONTACT_URI = RawContacts.CONTENT_URI;

    protected Context context;
    protected ContentResolver resolver;
    protected AndroidCustomization customization;

    /** Whether contacts deleted on the server may be deleted here. */
    protected boolean safeToDelete;

    /**
     * Pending operations, kept in order: a data insert for a new contact refers by position to its
     * raw contact insert, so entries must stay in order until they are applied.
     */
    protected ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    /** Indexes in ops of the raw contact inserts, whose results are the new keys. */
    protected List<Integer> rawContactIdx = new ArrayList<Integer>();
    /**
     * Position in ops of the latest raw contact insert, used as the back reference of the data
     * rows queued right after it; it is -1 when nothing is pending.
     */
    protected int lastAddBackReferenceId = -1;
    /** Integer.MIN_VALUE while not cached. */
    protected int allItemsCount = Integer.MIN_VALUE;

    /**
     * Keys of the raw contacts created by every batch since the last commit, in insertion order.
     */
    private Vector<String> addedKeys = new Vector<String>();

    public ContactManager(Context context) {
        this(context, true);
    }

    public ContactManager(Context context, boolean safeToDelete) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.safeToDelete = safeToDelete;
    }

    public abstract String getAccountName();

    public abstract String getAccountType();

    /**
     * The raw contacts of the account, not deleted, with their _ID.
     */
    protected abstract Cursor getContactsCursor();

    @Override
    public Vector getSupportedProperties() {
        // These are the same six vCard properties that Contact reads and writes.
        Vector<String> properties = new Vector<String>();
        properties.add("N");
        properties.add("FN");
        properties.add("TEL");
        properties.add("EMAIL");
        properties.add("ORG");
        properties.add("NOTE");
        return properties;
    }

    @Override
    public Contact load(String key) throws IOException {
        Contact contact = new Contact();
        Cursor cursor = null;
        try {
            // All data rows of the raw contact are read in one query and sorted by mimetype. A key
            // with no rows yields a contact whose fields are all null and whose lists are empty,
            // not an error.
            cursor = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                    new String[] { key }, null);
            if (cursor == null) {
                throw new IOException("Cannot load contact " + key);
            }
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.setFamilyName(cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME)));
                    contact.setGivenName(cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME)));
                    contact.setDisplayName(cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME)));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Provider types map to vCard types: mobile to CELL, home to HOME, work to
                    // WORK, and any other type to no type.
                    contact.addPhone(toVCardType(cursor.getInt(cursor.getColumnIndex(Phone.TYPE)), Phone.TYPE_MOBILE,
                            Phone.TYPE_HOME, Phone.TYPE_WORK), cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.addEmail(toVCardType(cursor.getInt(cursor.getColumnIndex(Email.TYPE)), Email.TYPE_MOBILE,
                            Email.TYPE_HOME, Email.TYPE_WORK), cursor.getString(cursor.getColumnIndex(Email.ADDRESS)));
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.setOrganization(cursor.getString(cursor.getColumnIndex(Organization.COMPANY)));
                } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.setNote(cursor.getString(cursor.getColumnIndex(Note.NOTE)));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contact;
    }

    @Override
    public String add(Contact item) throws IOException {
        // Once 419 operations are pending, they are applied before this contact is queued. Its raw
        // contact insert and its data rows then land in the same batch, so the back reference
        // stays valid.
        if (ops.size() >= 419) {
            commitSingleBatch();
        }
        ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterFlag(RAW_CONTACT_URI))
                .withValue(RawContacts.ACCOUNT_NAME, getAccountName())
                .withValue(RawContacts.ACCOUNT_TYPE, getAccountType()).build());
        // With an empty queue, a contact with a name and one phone gives the raw insert at 0, the
        // name at 1 and the phone at 2. Both data rows refer back to 0, and rawContactIdx becomes
        // [0].
        lastAddBackReferenceId = ops.size() - 1;
        rawContactIdx.add(lastAddBackReferenceId);
        prepareAllFields(item, null, ops);
        // The key is unknown until the batch is applied; commit returns it.
        return null;
    }

    /**
     * The contact's fields are replaced: the old data rows go and the new ones are queued.
     */
    @Override
    public void update(String key, Contact item) throws IOException {
        if (ops.size() >= 419) {
            commitSingleBatch();
        }
        // The key must be a decimal raw contact id, or Long.valueOf throws. The raw contact row is
        // kept and only its data rows are replaced; the delete is queued ahead of the inserts so
        // it cannot remove them.
        Long rawContactId = Long.valueOf(key);
        ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapterFlag(Data.CONTENT_URI))
                .withSelection(Data.RAW_CONTACT_ID + "=?", new String[] { key }).build());
        prepareAllFields(item, rawContactId, ops);
    }

    @Override
    public void delete(String key) throws IOException {
        // When deletion is not allowed, the method returns normally, so the caller cannot tell
        // this apart from a real delete.
        if (!safeToDelete) {
            Log.info(TAG_LOG, "Deletion not allowed, contact kept: " + key);
            return;
        }
        Uri uri = ContentUris.withAppendedId(addCallerIsSyncAdapterFlag(RAW_CONTACT_URI), Long.parseLong(key));
        if (resolver.delete(uri, null, null) < 0) {
            throw new IOException("Cannot delete contact " + key);
        }
        // The cached count is reset after any change in the number of contacts.
        allItemsCount = Integer.MIN_VALUE;
    }

    @Override
    public void deleteAll() throws IOException {
        Uri uri = addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);
        // Only the raw contacts of this manager's account are removed.
        int count = resolver.delete(uri, RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[] { getAccountName(), getAccountType() });
        if (count < 0) {
            throw new IOException("Cannot delete contacts");
        }
        allItemsCount = Integer.MIN_VALUE;
    }

    @Override
    public boolean exists(String key) {
        // Raw contacts flagged as deleted but not yet purged do not count as existing.
        Cursor cursor = resolver.query(RAW_CONTACT_URI, new String[] { RawContacts._ID },
                RawContacts._ID + "=? AND " + RawContacts.DELETED + "<>1", new String[] { key }, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public java.util.Enumeration getAllKeys() throws IOException {
        Vector<String> keys = new Vector<String>();
        Cursor cursor = getContactsCursor();
        if (cursor == null) {
            throw new IOException("Cannot get all items keys");
        }
        try {
            while (cursor.moveToNext()) {
                // The raw contact id is read from column 0, so getContactsCursor must put _ID
                // first.
                keys.add(String.valueOf(cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
        return keys.elements();
    }

    @Override
    public int getAllCount() throws IOException {
        // A cached count is returned as it is; otherwise the rows of the contacts cursor are
        // counted.
        if (Integer.MIN_VALUE != allItemsCount) {
            return allItemsCount;
        }
        Cursor cursor = getContactsCursor();
        if (cursor == null) {
            throw new IOException("Cannot get all items keys");
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Override
    public Vector commit() throws IOException {
        commitSingleBatch();
        // Pending operations are applied first, so the returned keys include contacts queued since
        // the last batch. A fresh vector replaces addedKeys, so the caller owns the returned one.
        Vector<String> keys = addedKeys;
        addedKeys = new Vector<String>();
        allItemsCount = Integer.MIN_VALUE;
        return keys;
    }

    /**
     * Applies the queued operations; the keys of the raw contacts inserted are kept for commit.
     */
    protected void commitSingleBatch() throws IOException {
        if (ops.isEmpty()) {
            return;
        }
        try {
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            // Each recorded insert position indexes the result array of the same batch, and the id
            // is parsed from the URI of the created raw contact.
            for (Integer idx : rawContactIdx) {
                addedKeys.add(String.valueOf(ContentUris.parseId(results[idx].uri)));
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot commit contacts", e);
            throw new IOException("Cannot commit contacts: " + e.getMessage());
        } finally {
            // The queue is cleared even when the batch fails, so the operations of a failed batch
            // are dropped and never reapplied with the next one.
            ops.clear();
            rawContactIdx.clear();
            lastAddBackReferenceId = -1;
        }
    }

    protected Uri addCallerIsSyncAdapterFlag(Uri uri) {
        // Marking the request as coming from a sync adapter keeps the provider from flagging rows
        // dirty because of this sync's own writes.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * Queues the data rows of the contact: for a new contact (rawContactId null) they refer to
     * the last raw contact insert, otherwise to the given raw contact.
     */
    protected void prepareAllFields(Contact contact, Long rawContactId, List<ContentProviderOperation> ops) {
        // A name row is queued only when one of the three name parts is set, and organization and
        // note rows only when set; every phone and email gets its own row.
        if (contact.getFamilyName() != null || contact.getGivenName() != null || contact.getDisplayName() != null) {
            ops.add(newDataInsert(rawContactId, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.FAMILY_NAME, contact.getFamilyName())
                    .withValue(StructuredName.GIVEN_NAME, contact.getGivenName())
                    .withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName()).build());
        }
        for (Contact.Field phone : contact.getPhones()) {
            ops.add(newDataInsert(rawContactId, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone.getValue())
                    .withValue(Phone.TYPE, toProviderType(phone.getType(), Phone.TYPE_MOBILE, Phone.TYPE_HOME,
                            Phone.TYPE_WORK, Phone.TYPE_OTHER)).build());
        }
        for (Contact.Field email : contact.getEmails()) {
            ops.add(newDataInsert(rawContactId, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email.getValue())
                    .withValue(Email.TYPE, toProviderType(email.getType(), Email.TYPE_MOBILE, Email.TYPE_HOME,
                            Email.TYPE_WORK, Email.TYPE_OTHER)).build());
        }
        if (contact.getOrganization() != null) {
            ops.add(newDataInsert(rawContactId, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, contact.getOrganization()).build());
        }
        if (contact.getNote() != null) {
            ops.add(newDataInsert(rawContactId, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, contact.getNote()).build());
        }
    }

    private ContentProviderOperation.Builder newDataInsert(Long rawContactId, String mimeType) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(addCallerIsSyncAdapterFlag(Data.CONTENT_URI));
        // A null id marks a new contact, whose id comes from the result of the insert at
        // lastAddBackReferenceId in the same batch.
        if (rawContactId == null) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, lastAddBackReferenceId);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        return builder.withValue(Data.MIMETYPE, mimeType);
    }

    private static String toVCardType(int type, int mobile, int home, int work) {
        if (type == mobile) {
            return "CELL";
        } else if (type == home) {
            return "HOME";
        } else if (type == work) {
            return "WORK";
        }
        return null;
    }

    /**
     * CELL, HOME and WORK map to the matching provider type, and null or any other value maps to
     * the other type. So a provider OTHER phone, read in as untyped, is written back as OTHER.
     */
    private static int toProviderType(String type, int mobile, int home, int work, int other) {
        if ("CELL".equals(type)) {
            return mobile;
        } else if ("HOME".equals(type)) {
            return home;
        } else if ("WORK".equals(type)) {
            return work;
        }
        return other;
    }
}

/*
 * A ContactManager bound to the app's own Android account. The account name and type come from
 * AndroidAccountManager, and the contact list is that account's raw contacts not flagged DELETED.
 * deleteAll wipes every raw contact of the account type.
 */
package com.gallavio.android.source.pim.contact;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AppInitializer;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * The contacts kept under the app's own account.
 */
public class GallavioContactManager extends ContactManager {

    private static final String TAG_LOG = "GallavioContactManager";

    public GallavioContactManager(Context context) {
        super(context);
        this.customization = AppInitializer.i(context).getCustomization();
    }

    @Override
    public String getAccountName() {
        Account account = AndroidAccountManager.getNativeAccount(context);
        return account != null ? account.name : null;
    }

    @Override
    public String getAccountType() {
        return AndroidAccountManager.getAccountType(context);
    }

    @Override
    protected Cursor getContactsCursor() {
        String[] projection = new String[] { RawContacts._ID };
        // With no native account there is nothing to match, so an empty cursor with the same
        // column is returned and no query runs.
        if (getAccountName() == null) {
            return new MatrixCursor(projection);
        }
        return resolver.query(RawContacts.CONTENT_URI, projection,
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "<>1",
                new String[] { getAccountName(), getAccountType() }, null);
    }

    /**
     * Every contact of the app's account type goes, whatever the account name (the account may
     * already be removed).
     */
    @Override
    public void deleteAll() throws IOException {
        // Only the account type is matched, and the URI goes through addCallerIsSyncAdapterFlag
        // before the delete.
        int count = resolver.delete(addCallerIsSyncAdapterFlag(RAW_CONTACT_URI),
                RawContacts.ACCOUNT_TYPE + "=?", new String[] { getAccountType() });
        Log.debug(TAG_LOG, "Deleted contacts count: " + count);
        if (count < 0) {
            throw new IOException("Cannot delete contacts");
        }
        // This line runs only when the resolver returned a count of zero or more. It sets the
        // inherited allItemsCount to Integer.MIN_VALUE.
        allItemsCount = Integer.MIN_VALUE;
    }
}

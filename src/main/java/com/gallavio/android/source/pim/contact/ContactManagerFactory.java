package com.gallavio.android.source.pim.contact;

import android.content.Context;

import com.gallavio.android.AppInitializer;

/**
 * Gives the contact manager of the address book in use: the native one once its account is
 * stored in the configuration, otherwise the app's own account.
 */
public class ContactManagerFactory {

    public static ContactManager getInstance(Context context) {
        if (AppInitializer.i(context).getConfiguration().isNativeAddressBookAvailable()
                && AppInitializer.i(context).getConfiguration().getNativeAddressBookType() != null) {
            return new GallavioNativeContactManager(context);
        }
        return new GallavioContactManager(context);
    }
}

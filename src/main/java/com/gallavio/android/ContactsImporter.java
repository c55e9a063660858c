package com.gallavio.android;

import android.content.Context;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.controller.ContactsSyncScheduler;
import com.gallavio.android.source.pim.contact.ContactManager;
import com.gallavio.android.source.pim.contact.GallavioContactManager;
import com.gallavio.android.source.pim.contact.GallavioNativeContactManager;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Enumeration;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Copies the contacts of the device's address book (its most probable native account) into the
 * app's own account, whose contacts the contacts sync backs up; the sync starts once they are in.
 */
public class ContactsImporter {

    private static final String TAG_LOG = "ContactsImporter";

    private final Context context;

    public ContactsImporter(Context context) {
        this.context = context;
    }

    /**
     * Imports in the background behind a progress dialog of the screen; a failure is shown on it.
     */
    public void importContacts(final Screen screen) {
        final AndroidDisplayManager displayManager = AppInitializer.i(context).getDisplayManager();
        final Localization localization = AppInitializer.i(context).getLocalization();
        final int dialogId = displayManager.showProgressDialog(screen, localization.getLanguage("message_please_wait"));
        Single.fromCallable(this::importNativeContacts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    displayManager.dismissProgressDialog(screen, dialogId);
                    Log.info(TAG_LOG, "Contacts imported: " + count);
                    if (count > 0) {
                        ContactsSyncScheduler.with(context).trySchedule(true);
                    }
                }, e -> {
                    Log.error(TAG_LOG, "Cannot import contacts", e);
                    displayManager.dismissProgressDialog(screen, dialogId);
                    PlatformFactory.getDialogManager().showAlertDialog(screen, StringUtil.replaceAll(
                            localization.getLanguage("status_generic_error"), "${DETAILS}", ""));
                });
    }

    /**
     * @return the number of contacts copied into the app's account
     */
    int importNativeContacts() throws IOException {
        GallavioNativeContactManager nativeContacts = new GallavioNativeContactManager(context);
        nativeContacts.loadNativeContactsAccount();
        ContactManager appContacts = new GallavioContactManager(context);
        int count = 0;
        Enumeration keys = nativeContacts.getAllKeys();
        while (keys.hasMoreElements()) {
            appContacts.add(nativeContacts.load((String) keys.nextElement()));
            count++;
        }
        appContacts.commit();
        return count;
    }
}

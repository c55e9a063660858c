package com.gallavio.android.services;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.ContactsSyncScheduler;
import com.gallavio.util.Log;

/**
 * The contacts sync adapter of the app's account. A sync requested by the system (or from the
 * account settings) runs the app's contacts sync through the contacts sync job, with the same
 * checks as any other contacts sync.
 */
public class ContactsSyncAdapterService extends Service {

    private static final String TAG_LOG = ContactsSyncAdapterService.class.getSimpleName();

    private static final Object syncAdapterLock = new Object();
    private static ContactsSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    private static class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

        public ContactsSyncAdapter(Context context) {
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            Log.info(TAG_LOG, () -> "Sync requested for " + authority);
            AppInitializer.i(getContext());
            if (!ContactsSyncScheduler.with(getContext()).trySchedule(true)) {
                Log.info(TAG_LOG, () -> "Contacts sync not scheduled");
            }
        }
    }
}

/*
 * Schedules or cancels background contacts sync jobs. trySchedule goes ahead only when the
 * contacts plugin is enabled, the contacts permission is granted and no credentials check is
 * pending. These are checked in that order, and the first failure is logged and returned as false.
 * disable cancels all contacts jobs, and each call to with builds a new instance that keeps only
 * the context.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.jobs.ContactsSyncJob;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.ContactsSyncSchedulerI;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

public class ContactsSyncScheduler implements ContactsSyncSchedulerI {
    private final String TAG_LOG = ContactsSyncScheduler.class.getSimpleName();

    private final Context mContext;

    private ContactsSyncScheduler(Context context) {
        mContext = context;
    }

    public static ContactsSyncScheduler with(Context context) {
        return new ContactsSyncScheduler(context);
    }

    @Override public boolean trySchedule(boolean singleSync) {
        if (!contactsEnabled()) {
            Log.debug(TAG_LOG, () -> "Can't schedule contacts sync, contacts plugin is not enabled");
            return false;
        }

        if (!contactsPermissionGranted()) {
            Log.debug(TAG_LOG, () -> "Can't schedule contacts sync, contacts permission is not granted");
            return false;
        }

        if (!isLoggedIn()) {
            Log.debug(TAG_LOG, () -> "Can't schedule contacts sync, user is not logged in");
            return false;
        }

        // Periodic and content-URI jobs are scheduled on every successful call; a one-off job is
        // added only when singleSync is true.
        ContactsSyncJob.schedulePeriodic(mContext);
        ContactsSyncJob.scheduleContentUri(mContext);
        if (singleSync) {
            ContactsSyncJob.scheduleSingle(mContext);
        }
        return true;
    }

    @Override
    public void disable() {
        ContactsSyncJob.cancelAll(mContext);
    }

    private boolean contactsEnabled() {
        SourcePlugin contactsPlugin = getContactsPlugin();
        // A missing plugin or a missing config counts as disabled instead of throwing.
        return (contactsPlugin != null) && (contactsPlugin.getConfig() != null) && contactsPlugin.getConfig().getEnabled();
    }

    private boolean contactsPermissionGranted() {
        return Permissions.Check.from(mContext).isContactsPermissionGranted();
    }

    private boolean isLoggedIn() {
        // A pending credentials check counts as logged out.
        return !Controller.getInstance().getConfiguration().isCredentialsCheckPending();
    }

    private SourcePlugin getContactsPlugin() {
        return Controller.getInstance().getRefreshablePluginManager().
                getSourcePlugin(RefreshablePluginManager.CONTACTS_ID);
    }
}

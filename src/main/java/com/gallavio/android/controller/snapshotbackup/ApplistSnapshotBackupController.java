/*
 * Backs up the list of user-installed apps through the generic snapshot backup pipeline. It
 * supplies a lazy source that wraps the installed apps in an AppListSnapshot, a file name made
 * from a fixed base, the device model and an extension, and two managers. The last-backup manager
 * keeps a SnapshotBackupInfo in the shared controller store under one key. The auto-backup manager
 * reads and writes a configuration flag.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;
import android.os.Build;

import com.gallavio.android.PackageManagerWrapper;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

public class ApplistSnapshotBackupController extends SnapshotBackupController<AppListSnapshot> {

    public static final String APP_LIST_BASE_FILENAME = "App_list";
    public static final String APP_LIST_EXTENSION = "appbk";
    public static final String APP_LIST_LAST_BACKUP_STORE_KEY = "APP_LIST_LAST_BACKUP_STORE_KEY";

    public ApplistSnapshotBackupController(Context context) {
        // The name is rebuilt on each call, e.g. "App_list_" + model + ".appbk", so backups from
        // the same device share one name and each replaces the previous file.
        super(context, () -> PackageManagerWrapper.getUserInstalledApps(context).map(AppListSnapshot::new), () -> APP_LIST_BASE_FILENAME + "_" + Build.MODEL + "." + APP_LIST_EXTENSION, new ApplistAutoBackupManager(), new AppListLastBackupManager());
    }

    private static class AppListLastBackupManager
            implements SnapshotBackupController.LastBackupManager<AppListSnapshot> {

        @Override
        public void setLastSnapshotBackupInfo(SnapshotBackupInfo info) {
            Controller
                    .getInstance()
                    .getStore()
                    .put(APP_LIST_LAST_BACKUP_STORE_KEY, info);
        }

        @Override
        public SnapshotBackupInfo getLastSnapshotBackupInfo() {
            // blockingGet makes the calling thread wait for the store's answer.
            return Controller.getInstance()
                    .getStore()
                    .get(APP_LIST_LAST_BACKUP_STORE_KEY, SnapshotBackupInfo.class)
                    .blockingGet();
        }

        @Override
        public SnapshotBackupInfo convertModelToInfo(AppListSnapshot snapshot) {
            // Stamps the current time and the entry count, so a snapshot of 42 apps gives an info
            // with count 42.
            return new SnapshotBackupInfo(System.currentTimeMillis(), snapshot.getEntries().size());
        }
    }

    private static class ApplistAutoBackupManager implements SnapshotBackupController.AutoBackupManager {

        Configuration configuration;

        ApplistAutoBackupManager() {
            // The configuration is captured once, when the controller is built; the setter calls
            // save right after changing the flag.
            configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isAutoBackupEnabled() {
            return configuration.getApplistAutobackupEnabled();
        }

        @Override
        public void setAutoBackupEnabled(boolean enabled) {
            configuration.setApplistAutobackupEnabled(enabled);
            configuration.save();
        }
    }
}

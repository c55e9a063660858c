/*
 * Backs up the device call log by plugging call-log pieces into the generic snapshot backup
 * pipeline. The supplier reads entries from CallLogRepository into a CallLogSnapshot only when a
 * backup runs. The file name joins a fixed base, the device model and an extension. The
 * last-backup summary is kept in the controller store under its own key. Auto-backup counts as on
 * only when the phone permission is granted and the configuration flag is set.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;
import android.os.Build;

import com.gallavio.android.controller.CallLogSnapshot;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.CallLogRepository;

public class CallLogSnapshotBackupController extends SnapshotBackupController<CallLogSnapshot> {

    public static final String CALL_LOG_BASE_FILENAME = "Call_Log";
    public static final String CALL_LOG_EXTENSION = "callbk";
    public static final String CALL_LOG_LAST_BACKUP_STORE_KEY = "CALL_LOG_LAST_BACKUP_STORE_KEY";

    public CallLogSnapshotBackupController(Context context) {
        super(
                context,
                () -> new CallLogRepository(context).getCallLogEntries().map(CallLogSnapshot::new),
                () -> CALL_LOG_BASE_FILENAME + "_" + Build.MODEL + "." + CALL_LOG_EXTENSION,
                new CallLogAutoBackupManager(context),
                new CallLogLastBackupManager());
    }

    private static class CallLogLastBackupManager implements SnapshotBackupController.LastBackupManager<CallLogSnapshot> {

        @Override
        public void setLastSnapshotBackupInfo(SnapshotBackupInfo info) {
            Controller
                    .getInstance()
                    .getStore()
                    .put(CALL_LOG_LAST_BACKUP_STORE_KEY, info);
        }

        @Override
        public SnapshotBackupInfo getLastSnapshotBackupInfo() {
            // blockingGet makes the calling thread wait for the store's answer.
            return Controller.getInstance()
                    .getStore()
                    .get(CALL_LOG_LAST_BACKUP_STORE_KEY, SnapshotBackupInfo.class)
                    .blockingGet();
        }

        @Override
        public SnapshotBackupInfo convertModelToInfo(CallLogSnapshot snapshot) {
            // Stamps the current time and the number of call log entries, e.g. 250 entries gives
            // count 250.
            return new SnapshotBackupInfo(System.currentTimeMillis(), snapshot.getEntries().size());
        }
    }

    private static class CallLogAutoBackupManager implements SnapshotBackupController.AutoBackupManager {

        Context context;
        Configuration configuration;

        CallLogAutoBackupManager(Context context) {
            this.context = context;
            this.configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isAutoBackupEnabled() {
            // Setting the flag does not grant the permission. After setAutoBackupEnabled(true)
            // this still returns false until the phone permission is granted.
            boolean callLogPermissionGranted = Permissions.Check.from(context).isPhonePermissionGranted();
            boolean configurationAutoBackupEnabled = configuration.getCallLogAutobackupEnabled();
            return callLogPermissionGranted && configurationAutoBackupEnabled;
        }

        @Override
        public void setAutoBackupEnabled(boolean enabled) {
            // Only the configuration flag is written; the permission part of the getter is
            // untouched.
            configuration.setCallLogAutobackupEnabled(enabled);
            configuration.save();
        }
    }

}

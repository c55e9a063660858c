/*
 * Backs up SMS messages by plugging SMS pieces into the generic snapshot backup pipeline. The
 * supplier reads messages from SmsRepository into an SMSSnapshot once per backup. The file name
 * joins a fixed base, the device model and the smsbk extension. The summary of the last backup is
 * stored in the controller store under a private key. Auto-backup is reported on only when SMS
 * permission is granted and the configuration flag is set.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;
import android.os.Build;

import com.gallavio.android.controller.SMSSnapshot;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.SmsRepository;

public class SmsSnapshotBackupController extends SnapshotBackupController<SMSSnapshot> {

    public static final String SMS_EXTENSION = "smsbk";
    public static final String SMS_BASE_FILENAME = "SMS";
    private static final String SMS_LAST_BACKUP_STORE_KEY = "SMS_LAST_BACKUP_STORE_KEY";

    public SmsSnapshotBackupController(Context context) {
        super(
                context,
                () -> new SmsRepository(context).getMessages().map(SMSSnapshot::new),
                () -> SMS_BASE_FILENAME + "_" + Build.MODEL + "." + SMS_EXTENSION,
                new SMSAutoBackupManager(context),
                new SMSLastBackupManager());
    }

    private static class SMSLastBackupManager implements SnapshotBackupController.LastBackupManager<SMSSnapshot> {

        @Override
        public void setLastSnapshotBackupInfo(SnapshotBackupInfo info) {
            Controller
                    .getInstance()
                    .getStore()
                    .put(SMS_LAST_BACKUP_STORE_KEY, info);
        }

        @Override
        public SnapshotBackupInfo getLastSnapshotBackupInfo() {
            // blockingGet makes the calling thread wait for the store's answer.
            return Controller.getInstance()
                    .getStore()
                    .get(SMS_LAST_BACKUP_STORE_KEY, SnapshotBackupInfo.class)
                    .blockingGet();
        }

        @Override
        public SnapshotBackupInfo convertModelToInfo(SMSSnapshot snapshot) {
            // The timestamp is taken when the summary is built, which is after the file step
            // succeeded.
            return new SnapshotBackupInfo(System.currentTimeMillis(), snapshot.getEntries().size());
        }
    }

    private static class SMSAutoBackupManager implements SnapshotBackupController.AutoBackupManager {

        private Context context;
        private Configuration configuration;

        SMSAutoBackupManager(Context context) {
            this.context = context;
            this.configuration = Controller.getInstance().getConfiguration();
        }

        @Override
        public boolean isAutoBackupEnabled() {
            boolean smsPermissionGranted = Permissions.Check.from(context).isSmsPermissionGranted();
            // Unlike the setter, this reads the configuration from the controller on each call
            // rather than using the stored field.
            boolean configurationSmsAutoBackupEnabled = Controller.getInstance().getConfiguration().getSMSAutoBackupEnabled();
            // Both conditions must hold: a granted permission with the flag off, or the flag on
            // without permission, gives false.
            return smsPermissionGranted && configurationSmsAutoBackupEnabled;
        }

        @Override
        public void setAutoBackupEnabled(boolean enabled) {
            configuration.setSMSAutoBackupEnabled(enabled);
            configuration.save();
        }
    }
}

/*
 * Specializes the snapshot backup screen for the call log. It supplies the screen id, the
 * controller, the labels, the permission check and request, and the restore action. updateLabels
 * picks texts by auto-backup state and fills the last backup's date and item count into the
 * subdescription. handleRestoreOperation opens the item picker on the files source, asking for a
 * result under PICK_BACKUP_REQUEST_CODE.
 */
package com.gallavio.android.activities;

import android.widget.TextView;

import com.gallavio.android.controller.CallLogBackupScreenController;
import com.gallavio.android.controller.SnapshotBackupScreenController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.android.runtime.permissions.Permissions.Check;
import com.gallavio.android.runtime.permissions.Permissions.Request;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.HashMap;

/**
 * Call log variant of the snapshot backup screen. Reading and writing the call log needs the
 * phone permission group.
 */
public class AndroidCallLogBackupScreen extends AndroidSnapshotBackupScreen {

    @Override
    public ScreenID getScreenId() {
        return ScreenID.CALL_LOG_BACKUP_SCREEN;
    }

    @Override
    protected SnapshotBackupScreenController createBackupScreenController() {
        // The controller gets this screen and the inherited uiEventsSubject.
        return new CallLogBackupScreenController(this, uiEventsSubject);
    }

    @Override
    protected void updateLabels(SnapshotBackupScreenController controller) {
        Localization localization = Controller.getInstance().getLocalization();
        boolean autoBackupEnabled = controller.isAutoBackupEnabled();
        // The auto-backup state picks between the _auto_on and _auto_off texts for both the
        // description and the subdescription.
        String backupDescription = autoBackupEnabled ? "calllog_backup_page_backup_description_auto_on" : "calllog_backup_page_backup_description_auto_off";
        String backupSubdescription = autoBackupEnabled ? "calllog_backup_page_backup_subdescription_auto_on" : "calllog_backup_page_backup_subdescription_auto_off";
        SnapshotBackupInfo lastBackupInfo = controller.getLastBackupInfo();
        // With no previous backup, both placeholders become empty strings, so no raw ${DATE} or
        // ${ITEMS} is shown.
        String date = lastBackupInfo != null ? convertTimestampIntoDate(lastBackupInfo.getTimestamp()) : "";
        String items = lastBackupInfo != null ? String.valueOf(lastBackupInfo.getItems()) : "";
        // The inner replace fills ${DATE} and the outer one fills ${ITEMS`}`; a last backup of 42
        // items puts "42" where ${ITEMS} stood.
        String subdescription = StringUtil.replaceAll(StringUtil.replaceAll(
                localization.getLanguage(backupSubdescription), "${DATE}", date), "${ITEMS}", items);

        ((TextView) findViewById(R.id.snapshot_page_backup_description)).setText(localization.getLanguage(backupDescription));
        ((TextView) findViewById(R.id.snapshot_page_backup_subdescription)).setText(subdescription);
        ((TextView) findViewById(R.id.snapshot_page_restore_description)).setText(localization.getLanguage("calllog_backup_page_restore_description"));
        ((TextView) findViewById(R.id.snapshot_page_restore_subdescription)).setText(localization.getLanguage("calllog_backup_page_restore_subdescription"));
    }

    @Override
    protected boolean isPermissionGranted() {
        return Check.from(this).isPhonePermissionGranted();
    }

    @Override
    protected void showPermissionsDisclamer() {
        // The outcome arrives in onRequestPermissionsResult of the base class.
        Request.from(this).requestPhonePermission();
    }

    /**
     * Opens the picker for exactly one call log backup file.
     */
    @Override
    protected void handleRestoreOperation() {
        Localization localization = Controller.getInstance().getLocalization();
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        // Restricts the picker to a single selection, since one backup file is restored at a time.
        config.isSingleItem = true;
        config.doneActionMessage = localization.getLanguage("sms_pick_backup_action");
        String title = localization.getLanguage("sms_pick_backup_title");
        String titleSelected = localization.getLanguage("sms_pick_backup_title_selected");
        // With 0 items selected the page shows the pick title; with any other count it shows the
        // selected title. The texts reuse the sms backup keys.
        config.pageTitleSupplier = selectedCount -> selectedCount == 0 ? title : titleSelected;
        // The filter names the "callbk" extension, so only call log backup files should be
        // offered.
        config.extensionsFilter = new ExtensionsFilter("", 0, "callbk");
        config.emptyViewTitle = localization.getLanguage("sms_pick_backup_empty_title");
        config.emptyViewMessage = localization.getLanguage("sms_pick_backup_empty_message");
        config.emptyViewIcon = R.drawable.empty_backup;
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
        // The picker lists the items of the files refreshable plugin.
        arguments.put(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.FILES_ID);
        // The chosen file comes back to this activity under PICK_BACKUP_REQUEST_CODE.
        Controller.getInstance().getDisplayManager().showScreenForResult(ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID,
                arguments, PICK_BACKUP_REQUEST_CODE, this);
    }
}

/*
 * Adapts the generic snapshot backup screen to app lists: it chooses the label texts, the restore
 * picker and the screen id. An extra state handler waits for a restore-success state and opens the
 * app-list restore screen, passing it the snapshot in a bundle. Restore starts by opening the item
 * picker for a single backup file, with its request code and plugin id passed to
 * showScreenForResult. Permission checks always report the permission as granted.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.gallavio.android.controller.AppListBackupScreenController;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.android.controller.SnapshotBackupScreenController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import io.reactivex.Observable;

import java.util.HashMap;

public class AndroidAppListBackupScreen extends AndroidSnapshotBackupScreen {

    @Override
    protected void handleUIStates(Observable<SnapshotBackupScreenController.UIState> states) {
        // The superclass keeps its own handling of the shared state stream; this adds one more
        // subscriber that reacts only to the app-list restore-success state.
        super.handleUIStates(states);
        cd().add(
                states
                .ofType(AppListBackupScreenController.UIStateAppListRestoreSuccess.class)
                .subscribe(uiState -> {
                    // Progress dialogs are dismissed before the restore screen opens, so none is
                    // left over it.
                    dismissAllProgresses();
                    showRestoreScreen(uiState.getModel());
                }, RXUtils.LOG_ERROR)
        );

    }

    private void showRestoreScreen(AppListSnapshot snapshot) {
        Controller controller = Controller.getInstance();
        Bundle bundle = new Bundle();
        // AndroidAppListRestoreScreen reads the snapshot back under this same key, so the two must
        // match.
        bundle.putSerializable("PARAM_RESTORE_APPLICATIONS", snapshot);
        controller.getDisplayManager().showScreen(Controller.ScreenID.APP_LIST_RESTORE_SCREEN, bundle);
    }

    @Override
    protected void updateLabels(SnapshotBackupScreenController controller) {
        Localization loc = Controller.getInstance().getLocalization();

        boolean autoBackupEnabled = controller.isAutoBackupEnabled();
        // Auto-backup on or off selects both the description key and the subdescription key, so
        // the text matches the current setting.
        String backupDescKey = autoBackupEnabled ? "applist_backup_page_backup_description_auto_on" : "applist_backup_page_backup_description_auto_off";
        String backupSubdescKey = autoBackupEnabled ? "applist_backup_page_backup_subdescription_auto_on" : "applist_backup_page_backup_subdescription_auto_off";
        SnapshotBackupInfo backupInfo = controller.getLastBackupInfo();
        String template = loc.getLanguage(backupSubdescKey);
        String lastDate = (backupInfo != null) ? convertTimestampIntoDate(backupInfo.getTimestamp()) : "";
        String lastItems = (backupInfo != null) ? String.valueOf(backupInfo.getItems()) : "";
        // The template's ${DATE} and ${ITEMS} placeholders are filled; for example, a last backup
        // of 42 items gives "42" for ${ITEMS}. With no backup info, both become empty strings.
        String backupSubDescValue = StringUtil.replaceAll(StringUtil.replaceAll(template, "${DATE}", lastDate), "${ITEMS}", lastItems);

        ((TextView) findViewById(R.id.snapshot_page_backup_description)).setText(loc.getLanguage(backupDescKey));
        ((TextView) findViewById(R.id.snapshot_page_backup_subdescription)).setText(backupSubDescValue);
        ((TextView) findViewById(R.id.snapshot_page_restore_description)).setText(loc.getLanguage("applist_backup_page_restore_description"));
        ((TextView) findViewById(R.id.snapshot_page_restore_subdescription)).setText(loc.getLanguage("applist_backup_page_restore_subdescription"));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.APP_LIST_BACKUP_SCREEN;
    }

    @Override
    protected SnapshotBackupScreenController createBackupScreenController() {
        return new AppListBackupScreenController(this, uiEventsSubject);
    }

    @Override
    protected void handleRestoreOperation() {
        Localization loc = Controller.getInstance().getLocalization();

        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.doneActionMessage = loc.getLanguage("sms_pick_backup_action");
        String titleIdleStr = loc.getLanguage("sms_pick_backup_title");
        String titleSelectedStr = loc.getLanguage("sms_pick_backup_title_selected");
        // The page title switches to the selected variant as soon as at least one item is picked;
        // a count of 0 shows the idle title.
        config.pageTitleSupplier = selectedCount ->
                selectedCount != 0 ? titleSelectedStr : titleIdleStr;
        // Only one backup can be picked, so one snapshot is restored per run.
        config.isSingleItem = true;
        // The picker lists only files with the appbk extension.
        config.extensionsFilter = new ExtensionsFilter("", 0, "appbk");
        config.emptyViewTitle = loc.getLanguage("sms_pick_backup_empty_title");
        config.emptyViewMessage = loc.getLanguage("sms_pick_backup_empty_message");
        config.emptyViewIcon = R.drawable.empty_backup;

        HashMap<String, Object> intentParams = new HashMap<>();
        intentParams.put(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
        // 256: id of the refreshable plugin holding the app list backups
        intentParams.put(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.FILES_ID);
        // 6: request code for picking the app list to restore
        Controller.getInstance().getDisplayManager().showScreenForResult(
                Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID,
                intentParams,
                6,
                AndroidAppListBackupScreen.this);
    }

    @Override
    protected void showPermissionsDisclamer() {

    }

    @Override
    protected boolean isPermissionGranted() {
        // Always true, so this screen never depends on a runtime permission grant.
        return true;
    }
}

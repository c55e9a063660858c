/*
 * Adapts the generic snapshot backup screen to SMS messages. It supplies an SMS controller, the
 * SMS permission check and request, and localized labels filled with the last backup's date and
 * item count. A restore may start only while this app is the default SMS application. Otherwise
 * the default-app manager shows its disclaimer, and an accepted answer, seen in onActivityResult,
 * resumes the restore. The restore opens a picker limited to one backup file, whose result the
 * base class turns into a restore event, and the default SMS application is checked again when a
 * restore ends with success or error.
 */
package com.gallavio.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.gallavio.android.controller.SMSBackupScreenController;
import com.gallavio.android.controller.SnapshotBackupScreenController;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIState;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIStateError;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIStateSuccessRestore;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.android.runtime.permissions.Permissions.Check;
import com.gallavio.android.runtime.permissions.Permissions.Request;
import com.gallavio.android.smsbackup.DefaultSMSAppManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import io.reactivex.Observable;

import java.util.HashMap;

public class AndroidSmsBackupScreen extends AndroidSnapshotBackupScreen {

    @NonNull
    private final static String TAG_LOG = AndroidSmsBackupScreen.class.getSimpleName();
    /**
     * Assigned in onCreate after super.onCreate has run. It decides whether a restore may start
     * and is asked to check the default SMS app again when a restore finishes.
     */
    @Nullable
    private DefaultSMSAppManager defaultSMSAppManager;
    
    @Override
    public ScreenID getScreenId() {
        return ScreenID.SMS_BACKUP_SCREEN;
    }
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultSMSAppManager = new DefaultSMSAppManager(this);
    }

    @Override
    protected void handleUIStates(Observable<UIState> uiStates) {
        super.handleUIStates(uiStates);
        // The super call subscribed the base handlers first on the same shared stream, so success
        // and error still get the base dialog and toast handling as well as this default-app
        // check.
        cd().add(uiStates.ofType(UIStateSuccessRestore.class).subscribe(state -> defaultSMSAppManager.checkAndRestoreDefaultSMSApplication(), RXUtils.LOG_ERROR));
        cd().add(uiStates.ofType(UIStateError.class).subscribe(state -> defaultSMSAppManager.checkAndRestoreDefaultSMSApplication(), RXUtils.LOG_ERROR));
    }

    @Override
    protected void updateLabels(SnapshotBackupScreenController controller) {
        final Localization localization = Controller.getInstance().getLocalization();
        boolean autoBackupEnabled = controller.isAutoBackupEnabled();
        // The auto-backup flag picks the pair of localization keys, so the text matches the
        // current switch state.
        String backupDescription = autoBackupEnabled ? "sms_backup_page_backup_description_auto_on" : "sms_backup_page_backup_description_auto_off";
        String backupSubdescription = autoBackupEnabled ? "sms_backup_page_backup_subdescription_auto_on" : "sms_backup_page_backup_subdescription_auto_off";
        
        SnapshotBackupInfo lastBackupInfo = controller.getLastBackupInfo();
        
        String autoBackupSubDesc = localization.getLanguage(backupSubdescription);
        
        // With no previous backup both values are empty strings, so the ${DATE} and ${ITEMS}
        // placeholders are removed rather than left in the text. For a backup of 42 items,
        // ${ITEMS} becomes "42".
        String date = lastBackupInfo != null ? convertTimestampIntoDate(lastBackupInfo.getTimestamp()) : "";
        String items = lastBackupInfo != null ? String.valueOf(lastBackupInfo.getItems()) : "";
        
        autoBackupSubDesc = StringUtil.replaceAll(autoBackupSubDesc, "${DATE}", date);
        autoBackupSubDesc = StringUtil.replaceAll(autoBackupSubDesc, "${ITEMS}", items);
        
        ((TextView) findViewById(R.id.snapshot_page_backup_description)).setText(localization.getLanguage(backupDescription));
        ((TextView) findViewById(R.id.snapshot_page_backup_subdescription)).setText(autoBackupSubDesc);
        ((TextView) findViewById(R.id.snapshot_page_restore_description)).setText(localization.getLanguage("sms_backup_page_restore_description"));
        ((TextView) findViewById(R.id.snapshot_page_restore_subdescription)).setText(LocalizationUtils.getMessageWithAppName(localization, "sms_backup_page_restore_subdescription"));
    }

    @Override
    public boolean isPermissionGranted() {
        return Check.from(this).isSmsPermissionGranted();
    }

    @Override
    protected void handleRestoreOperation() {
        // If this app is not the default SMS application, the restore stops here and resumes only
        // through onActivityResult when the user accepts the change.
        if(defaultSMSAppManager.isDefaultSMSApplication()) {
            handleRestore();
        } else {
            defaultSMSAppManager.showChangeSMSAppDisclamer();
        }
    }

    /**
     * Public entry to the picker, reached both directly from handleRestoreOperation and after the
     * default-app request succeeds.
     */
    public void handleRestore() {
        final Localization localization = Controller.getInstance().getLocalization();
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.isSingleItem = true;
        config.doneActionMessage = localization.getLanguage("sms_pick_backup_action");
        String title = localization.getLanguage("sms_pick_backup_title");
        String titleSelected = localization.getLanguage("sms_pick_backup_title_selected");
        // With 0 items selected the page shows the plain title, and with 1 or more it switches to
        // the selected title.
        config.pageTitleSupplier = selectedCount -> (selectedCount == 0)  ? title : titleSelected; 
        // only SMS backup files can be picked
        config.extensionsFilter = new ExtensionsFilter("", 0, "smsbk");
        config.emptyViewTitle = localization.getLanguage("sms_pick_backup_empty_title");
        config.emptyViewMessage = localization.getLanguage("sms_pick_backup_empty_message");
        config.emptyViewIcon = R.drawable.empty_backup;
        // The picker reads its config and the files plugin id from these arguments.
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put(AndroidPickItemsFromSource.REQUEST_CONFIG, config);
        arguments.put(AndroidPickItemsFromSource.REQUEST_REFRESHABLE_PLUGIN_ID, RefreshablePluginManager.FILES_ID);

        // The result comes back with PICK_BACKUP_REQUEST_CODE and is handled in the base class's
        // onActivityResult, which takes the first picked id.
        Controller.getInstance().getDisplayManager().showScreenForResult(ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, arguments, PICK_BACKUP_REQUEST_CODE, this);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the picker result first, and this override adds only the
        // default-app request.
        super.onActivityResult(requestCode, resultCode, data);
        // request code 2: the user was asked to make this app the default SMS application
        if(requestCode == DefaultSMSAppManager.CHANGE_DEFAULT_APP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            handleRestore();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected SnapshotBackupScreenController createBackupScreenController() {
        // The controller is given the shared event subject, so clicks and permission results reach
        // it.
        return new SMSBackupScreenController(this, uiEventsSubject);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void showPermissionsDisclamer() {
        // Called on UIStatePermissions. The user's answer returns through
        // onRequestPermissionsResult in the base class.
        Request.from(this).requestSmsPermission();
    }

}

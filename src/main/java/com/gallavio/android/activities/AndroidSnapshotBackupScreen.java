/*
 * Drives a backup-and-restore screen through a one-way reactive loop. Views and activity callbacks
 * push UIEvent objects into uiEventsSubject, the controller built by a subclass turns them into
 * UIState objects, and handleUIStates reacts to each state type on the main thread. Subclasses
 * supply the controller, the permission check and request, the labels and the restore flow. Two
 * nullable handlers track an indeterminate and a determinate progress dialog, so at most one of
 * each exists and they can be swapped as states arrive. The file picker's result is converted back
 * into an event carrying the chosen item id.
 */
package com.gallavio.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.gallavio.android.controller.SnapshotBackupScreenController;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIEvent;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIEventAutoEnabled;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIEventBackup;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIEventPermissions;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIEventRestore;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIEventRestoreFile;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIState;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIStateAutoEnabled;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIStateError;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIStateLoading;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIStatePermissions;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIStatePickFile;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIStateProgress;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIStateSuccess;
import com.gallavio.client.engine.Progress;
import com.gallavio.platform.DialogManager.ProgressDialogConfig;
import com.gallavio.platform.DialogManager.ProgressDialogHandler;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Calendar;
import java.util.Locale;

abstract class AndroidSnapshotBackupScreen extends BasicFragmentBackActivity {

    /**
     * Request code for the backup file picker. Subclasses pass it when opening the picker, and
     * onActivityResult here matches it.
     */
    protected static final int PICK_BACKUP_REQUEST_CODE = 6;

    protected CompoundButton checkBox;
    private SnapshotBackupScreenController backupScreenController;
    /**
     * Single channel for all UI events, package-private so subclasses can hand it to their
     * controller. A PublishSubject delivers only to current subscribers and keeps no history.
     */
    PublishSubject<UIEvent> uiEventsSubject = PublishSubject.create();
    /**
     * Non-null exactly while the indeterminate dialog is shown. The dismiss methods reset it to
     * null.
     */
    private ProgressDialogHandler progressHandler;
    private ProgressDialogHandler deteminateProgressHandler;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_snapshot_backup);
        findViewById(R.id.snapshot_backup).setOnClickListener( v -> uiEventsSubject.onNext(new UIEventBackup()));
        findViewById(R.id.snapshot_restore).setOnClickListener( v -> uiEventsSubject.onNext(new UIEventRestore()));
        // The controller must exist before the checkbox and the labels read its auto-backup
        // setting.
        backupScreenController = createBackupScreenController();
        initializeCheckbox(backupScreenController.isAutoBackupEnabled());
        updateLabels(backupScreenController);
        // share() lets all the ofType subscriptions use one upstream subscription. observeOn moves
        // every state to the main thread before views are touched.
        Observable<UIState> uiStates = backupScreenController.getUiStates().observeOn(AndroidSchedulers.mainThread()).share();
        handleUIStates(uiStates);
        // Sent last, after every state subscription exists, so the states it triggers reach the
        // handlers. It reports the current permission status.
        uiEventsSubject.onNext(new UIEventPermissions(isPermissionGranted()));
    }

    @SuppressLint("CheckResult")
    protected void handleUIStates(Observable<UIState> uiStates) {
        // Success closes both dialogs and refreshes the labels, which show the last backup's data.
        cd().add(uiStates.ofType(UIStateSuccess.class).subscribe(state -> {
            dismissAllProgresses();
            showToastMessage(state.getMessage());
            updateLabels(backupScreenController);
        }, RXUtils.LOG_ERROR));
        // Loading and progress states swap dialog kinds. Each one dismisses the other kind first,
        // so only one dialog is visible.
        cd().add(uiStates.ofType(UIStateLoading.class).subscribe(state -> {
            dismissDeteminateProgress();
            showIndeterminalProgress(state.getMessage());
        }, RXUtils.LOG_ERROR));
        cd().add(uiStates.ofType(UIStateProgress.class).subscribe(state -> {
            dismissIndeterminateProgress();
            showDeteminateProgress(state.getMessage(), state.getProgress());
        }, RXUtils.LOG_ERROR));
        cd().add(uiStates.ofType(UIStateError.class).subscribe(state -> {
            dismissAllProgresses();
            showToastMessage(state.getMessage());
        }, RXUtils.LOG_ERROR));
        // Without permission the screen requests it and turns auto backup off, both on the switch
        // and in the controller.
        cd().add(uiStates.ofType(UIStatePermissions.class).subscribe(state -> {
            dismissAllProgresses();
            showPermissionsDisclamer();
            updateAutoUploadValue(false);
        }, RXUtils.LOG_ERROR));
        cd().add(uiStates.ofType(UIStateAutoEnabled.class).subscribe(state -> {
            updateAutoUploadValue(state.getEnabled());
        }, RXUtils.LOG_ERROR));
        // Starts the subclass's restore flow.
        cd().add(uiStates.ofType(UIStatePickFile.class).subscribe(state -> {
            handleRestoreOperation();
        }, RXUtils.LOG_ERROR));
    }

    private void showToastMessage(String message) {
        // A null or empty message shows no toast.
        if (StringUtil.isNotNullNorEmpty(message)){
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backupScreenController = null;
    }

    /**
     * Keeps the switch, the controller setting and the labels in step. It is used both when
     * permission is missing and when an auto-enabled state arrives.
     */
    protected void updateAutoUploadValue(boolean isChecked) {
        checkBox.setChecked(isChecked);
        backupScreenController.setAutoBackupEnabled(isChecked);
        updateLabels(backupScreenController);
    }
    
    abstract protected SnapshotBackupScreenController createBackupScreenController();
    abstract protected void showPermissionsDisclamer();
    abstract protected boolean isPermissionGranted();
    abstract protected void updateLabels(SnapshotBackupScreenController backupScreenController);

    abstract protected void handleRestoreOperation();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant is reported. A denial sends no event, leaving auto backup off as
        // UIStatePermissions set it.
        if(isPermissionGranted()) {
            uiEventsSubject.onNext(new UIEventPermissions(true));
        }
    }

    protected void initializeCheckbox(boolean autoBackup) {
        checkBox = ((CompoundButton) findViewById(R.id.snapshot_page_autobackup_switch));
        checkBox.setChecked(autoBackup);
        // isChecked is read after the click has toggled the switch, so the event carries the new
        // value. The stored setting changes only through updateAutoUploadValue.
        checkBox.setOnClickListener( v -> uiEventsSubject.onNext(new UIEventAutoEnabled(checkBox.isChecked())));
    }

    protected void showIndeterminalProgress(String label) {
        // A second loading state while the dialog is open keeps the first dialog and its label.
        if(progressHandler == null) {
            progressHandler = PlatformFactory.getDialogManager().showProgressDialog(this, null, label);
        }
    }

    protected void showDeteminateProgress(String label, Progress progress) {
        // The first progress state only creates the dialog, with its maximum set to the total size
        // cast to int, and later states set the partial size. For example, a total of 200 sets the
        // maximum to 200, and a later partial of 50 shows 50 of 200.
        if(deteminateProgressHandler == null) {
            ProgressDialogConfig config = new ProgressDialogConfig();
            config.maxValue = (int) progress.getTotalSize();
            config.cancelable = false;
            config.indeterminate = false;
            config.message = label;
            deteminateProgressHandler = PlatformFactory.getDialogManager().showProgressDialog(this, config);
        } else {
            deteminateProgressHandler.setProgress((int) progress.getPartialSize());
        }
    }

    protected void dismissAllProgresses() {
        dismissIndeterminateProgress();
        dismissDeteminateProgress();
    }

    protected void dismissIndeterminateProgress() {
        if(progressHandler != null) {
            progressHandler.dismiss();
            progressHandler = null;
        }
    }

    protected void dismissDeteminateProgress() {
        if(deteminateProgressHandler != null) {
            deteminateProgressHandler.dismiss();
            deteminateProgressHandler = null;
        }
    }

    protected static String convertTimestampIntoDate(long timestamp) {
        // Calendar.getInstance uses the default time zone. The pattern gives a zero-padded day and
        // month and a four-digit year, separated by hyphens.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp);
        return DateFormat.format("dd-MM-yyyy", cal).toString();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PICK_BACKUP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Only the first id is used, matching the single-item picker. A null or empty array
            // sends nothing.
            Bundle results = data.getExtras();
            long[] itemIds = results.getLongArray(AndroidPickItemsFromSource.RESULT_ITEM_IDS);
            if(itemIds != null && itemIds.length > 0) {
                uiEventsSubject.onNext(new UIEventRestoreFile(itemIds[0]));
            }
        }
    }
}

/*
 * Specializes the snapshot backup screen for SMS: backups go through SmsSnapshotBackupController,
 * while restores parse the JSON backup into an SMSSnapshot and write its entries through
 * SmsRepository.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.SmsSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.client.engine.Progress;
import com.gallavio.dal.SmsRepository;
import com.gallavio.util.JsonParserImpl;

import io.reactivex.Observable;

public class SMSBackupScreenController extends SnapshotBackupScreenController<SMSSnapshot> {

    private SmsRepository smsRepository;

    public SMSBackupScreenController(Context context, Observable<UIEvent> uiEvents) {
        super(context, uiEvents);
        smsRepository = new SmsRepository(context);
    }

    @Override
    protected SnapshotBackupController<SMSSnapshot> createBackupController(Context context) {
        return new SmsSnapshotBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<SMSSnapshot> createRestoreController() {
        return new SnapshotRestoreController<>(
                (String jsonBackup) -> parseModel(jsonBackup),
                (SMSSnapshot model) -> saveModel(model));
    }

    private SMSSnapshot parseModel(String modelData) {
        return JsonParserImpl.getNewInstance().fromJson(modelData, SMSSnapshot.class);
    }

    /**
     * Each Progress event from the repository becomes a progress UI state with a localized
     * message; concatWith emits the success state only after the write completes, and an error
     * ends the stream without it.
     */
    private Observable<UIState> saveModel(SMSSnapshot model) {
        return smsRepository.setMessages(model.getEntries())
                .map((Progress progress) -> (UIState) new UIStateProgress(localization.getLanguage("sms_backup_loading_restore"), progress))
                .concatWith(Observable.just(new UIStateSuccessRestore(localization.getLanguage("snapshot_restore_success"))));
    }

}

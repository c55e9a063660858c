/*
 * Call log version of the snapshot backup screen. Backup goes through
 * CallLogSnapshotBackupController, while restore parses the JSON snapshot and writes its entries
 * through CallLogRepository. createRestoreController plugs parseModel and saveModel into a generic
 * SnapshotRestoreController.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.CallLogSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.dal.CallLogRepository;
import com.gallavio.util.JsonParserImpl;

import io.reactivex.Observable;

public class CallLogBackupScreenController extends SnapshotBackupScreenController<CallLogSnapshot> {

    protected CallLogRepository callLogRepository;

    public CallLogBackupScreenController(Context context, Observable<UIEvent> uiEvents) {
        super(context, uiEvents);
        this.callLogRepository = new CallLogRepository(context);
    }

    @Override
    protected SnapshotBackupController<CallLogSnapshot> createBackupController(Context context) {
        return new CallLogSnapshotBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<CallLogSnapshot> createRestoreController() {
        return new SnapshotRestoreController<CallLogSnapshot>(json -> parseModel(json)
                , snapshot -> saveModel(snapshot)
        );
    }

    private CallLogSnapshot parseModel(String data) {
        return JsonParserImpl.getNewInstance().fromJson(data, CallLogSnapshot.class);
    }

    private Observable<UIState> saveModel(CallLogSnapshot snapshot) {
        // Each progress value from the repository becomes a progress state with the localized
        // loading text. The success state follows only after that stream completes, so an error
        // ends the stream with no success state.
        return callLogRepository.setCallLogEntries(snapshot.getEntries())
                .<UIState>map(progress -> new UIStateProgress(localization.getLanguage("sms_backup_loading_restore"), progress))
                .concatWith(Observable.just(new UIStateSuccessRestore(localization.getLanguage("snapshot_restore_success"))));
    }


}

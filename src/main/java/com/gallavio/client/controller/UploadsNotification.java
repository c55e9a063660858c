package com.gallavio.client.controller;

import io.reactivex.Observable;

/**
 * What the screens are told about the uploads: whether the server storage is full, that is
 * whether some queued upload was refused for lack of space.
 */
public class UploadsNotification {

    private static UploadsNotification instance;

    public static synchronized UploadsNotification getInstance() {
        if (instance == null) {
            instance = new UploadsNotification();
        }
        return instance;
    }

    /**
     * Emits true while the upload queue holds an upload blocked by the full server storage, false
     * otherwise, at each change of that state.
     */
    public Observable<Boolean> getServerFull() {
        return Controller.getInstance().getPendingUploadRepository().getTransferPendingInfo()
                .map(info -> info.hasBlockedItems)
                .distinctUntilChanged();
    }
}

/*
 * Merges two optional count streams into a TransferViewAdapterStatus stream. Each count becomes a
 * pending flag (count greater than zero), the two flags are combined, and repeated statuses are
 * dropped. states() reads the fields when it builds the stream, so both setters must be called
 * before it. A stream left null counts as never pending.
 */
package com.gallavio.client.ui.transfer.adapter;

import io.reactivex.Observable;

public class TransferViewAdapterModel implements ITransferViewAdapterModel {

    private Observable<Integer> pendingUploadsCount;
    private Observable<Integer> pendingDownloadsCount;

    @Override
    public void setPendingUploadsCount(Observable<Integer> pendingUploadsCount) {
        this.pendingUploadsCount= pendingUploadsCount;
    }

    @Override
    public void setPendingDownloadCount(Observable<Integer> pendingDownloadsCount) {
        this.pendingDownloadsCount = pendingDownloadsCount;
    }

    @Override
    public Observable<TransferViewAdapterStatus> states() {
        // combineLatest emits only once both sources have emitted, and startWith(false) makes each
        // source emit at once, so Idle comes first. If uploads then emit 2 and downloads emit 0,
        // the flags are true and false and the status becomes Upload.
        return Observable.combineLatest(
                 isUploadPending(),
                 isDownloadPending(),
                 (uploadPending, downloadPending) -> reduceStatus(uploadPending, downloadPending)
                 )
                .distinctUntilChanged();
    }

    private Observable<Boolean> isUploadPending() {
        if (pendingUploadsCount != null) {
            // Only a change between zero and non-zero passes distinctUntilChanged; going from 2 to
            // 5 emits nothing new.
            return pendingUploadsCount
                    .map(integer -> integer > 0)
                    .startWith(false)
                    .distinctUntilChanged();
        } else {
            // just(false) completes after one item. combineLatest keeps that last value, so the
            // other source alone still drives updates.
            return Observable.just(false);
        }
    }

    private Observable<Boolean> isDownloadPending() {
        if (pendingDownloadsCount != null) {
            return pendingDownloadsCount
                    .map(integer -> integer > 0)
                    .startWith(false)
                    .distinctUntilChanged();
        } else {
            return Observable.just(false);
        }
    }

    /**
     * Both flags true take precedence and give UploadAndDownload; both false give Idle.
     */
    private TransferViewAdapterStatus reduceStatus(boolean uploadPending, boolean downloadPending) {
        if (uploadPending && downloadPending) {
            return TransferViewAdapterStatus.UploadAndDownload;
        } else if (uploadPending) {
            return TransferViewAdapterStatus.Upload;
        } else if (downloadPending) {
            return TransferViewAdapterStatus.Download;
        } else {
            return TransferViewAdapterStatus.Idle;
        }
    }
}

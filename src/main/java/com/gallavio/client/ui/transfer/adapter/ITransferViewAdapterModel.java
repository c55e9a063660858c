/*
 * Contract for turning pending upload and download count streams into one adapter status stream.
 */
package com.gallavio.client.ui.transfer.adapter;

import io.reactivex.Observable;

public interface ITransferViewAdapterModel {

    void setPendingUploadsCount(Observable<Integer> pendingUploadsCount);

    void setPendingDownloadCount(Observable<Integer> pendingDownloadsCount);

    Observable<TransferViewAdapterStatus> states();
}

/*
 * Stores and reads back whether downloads are playing or paused, using the controller's store
 * under a single key. A single instance is created on the first getInstance call and reused after
 * that. save writes the status. getStatus returns an Observable of the saved status, which falls
 * back to Playing when nothing has been saved yet.
 */
package com.gallavio.client.transfer.download;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.transfer.TransferControlRepositoryI;
import com.gallavio.client.transfer.TransferControlStatus;

import io.reactivex.Observable;

/**
 * Persists the download play or pause status in the controller store under one fixed key.
 */
public class DownloadTransferControlRepository implements TransferControlRepositoryI {

  private static final String STORE_KEY_TRANSFER_CONTROL_STATUS = "download_transfer_control_status_key";

  private static DownloadTransferControlRepository sInstance;

  public static DownloadTransferControlRepository getInstance() {
    if (sInstance == null) {
      sInstance = new DownloadTransferControlRepository();
    }
    return sInstance;
  }

  /**
   * Protected rather than private, so subclasses and code in the same package can still create
   * instances besides the shared one.
   */
  protected DownloadTransferControlRepository(){
  }

  @Override
  public void save(TransferControlStatus transferControlStatus) {
    Controller.getInstance().getStore().put(STORE_KEY_TRANSFER_CONTROL_STATUS,
            transferControlStatus);
  }

  @Override
  public Observable<TransferControlStatus> getStatus() {
    return Controller.getInstance().getStore().getObservable(
            STORE_KEY_TRANSFER_CONTROL_STATUS,
            TransferControlStatus.class,
            TransferControlStatus.Playing);
  }
}

/*
 * Keeps the upload transfer control status in the controller's key-value store under one fixed
 * key, and exposes it as an Observable read from that same key.
 */
package com.gallavio.client.transfer.upload;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.transfer.TransferControlRepositoryI;
import com.gallavio.client.transfer.TransferControlStatus;

import io.reactivex.Observable;

public class UploadTransferControlRepository implements TransferControlRepositoryI {

  private static final String STORE_KEY_TRANSFER_CONTROL_STATUS = "upload_transfer_control_status_key";

  private static UploadTransferControlRepository sInstance;

  /**
   * Created lazily on the first call and reused on every call after that.
   */
  public static UploadTransferControlRepository getInstance() {
    if (sInstance == null) {
      sInstance = new UploadTransferControlRepository();
    }
    return sInstance;
  }

  protected UploadTransferControlRepository(){
  }

  @Override
  public void save(TransferControlStatus transferControlStatus) {
    Controller.getInstance().getStore().put(STORE_KEY_TRANSFER_CONTROL_STATUS,
            transferControlStatus);
  }

  @Override
  public Observable<TransferControlStatus> getStatus() {
    // Reads the key that save writes, with Playing passed as the default status.
    return Controller.getInstance().getStore().getObservable(
            STORE_KEY_TRANSFER_CONTROL_STATUS,
            TransferControlStatus.class,
            TransferControlStatus.Playing);
  }
}

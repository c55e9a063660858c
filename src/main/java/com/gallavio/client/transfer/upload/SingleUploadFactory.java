/*
 * Builds a SingleUpload for each PendingUpload, passing its item and plugin ids, the shared
 * controller and an interrupt that TransferCompositionRoot creates for that upload.
 */
package com.gallavio.client.transfer.upload;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.transfer.SingleTransferFactory;
import com.gallavio.client.transfer.TransferCompositionRoot;

public class SingleUploadFactory implements SingleTransferFactory<SingleUpload, PendingUpload> {
  private final Controller controller;

  public SingleUploadFactory(Controller controller) {
    this.controller = controller;
  }

  @Override
  public SingleUpload create(PendingUpload upload) {
    return new SingleUpload(
        upload.getItemId(),
        upload.getRefreshableId(),
        controller,
        TransferCompositionRoot.createUploadInterrupt(upload)
    );
  }
}

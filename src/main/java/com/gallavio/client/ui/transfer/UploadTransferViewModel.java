/*
 * Assembles the upload variant of TransferViewModel by passing a new reducer, an
 * UploadTransferActionProcessor and an UploadTransferViewStateFactory to the base constructor,
 * together with the configuration.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;

public class UploadTransferViewModel extends TransferViewModel {

    public UploadTransferViewModel(Localization localization,
                                   DisplayManager displayManager,
                                   Configuration configuration) {
        super(new TransferStateReducer(),
              new UploadTransferActionProcessor(displayManager),
              new UploadTransferViewStateFactory(localization),
              configuration);
    }
}

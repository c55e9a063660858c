/*
 * Builds the download variant of the transfer view model. It gives the superclass a new reducer, a
 * download action processor tied to displayManager, a download view state factory tied to
 * localization, and the configuration.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;

public class DownloadTransferViewModel extends TransferViewModel {

    public DownloadTransferViewModel (Localization localization,
            DisplayManager displayManager, Configuration configuration) {

        super (new TransferStateReducer(),
                new DownloadTransferActionProcessor(displayManager),
                new DownloadTransferViewStateFactory(localization),
                configuration);
    }

}

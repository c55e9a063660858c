package com.gallavio.client.ui.transfer;

import com.gallavio.client.localization.Localization;

/**
 * View states of the downloads: the texts are the download ones.
 */
public class DownloadTransferViewStateFactory extends TransferViewStateFactory {

    public DownloadTransferViewStateFactory(Localization localization) {
        super(localization);
    }

    @Override
    protected String getTransferTag() {
        return DOWNLOAD_TAG;
    }
}

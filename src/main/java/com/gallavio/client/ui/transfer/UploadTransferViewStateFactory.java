package com.gallavio.client.ui.transfer;

import com.gallavio.client.localization.Localization;

/**
 * View states of the uploads: the texts are the upload ones.
 */
public class UploadTransferViewStateFactory extends TransferViewStateFactory {

    public UploadTransferViewStateFactory(Localization localization) {
        super(localization);
    }

    @Override
    protected String getTransferTag() {
        return UPLOAD_TAG;
    }
}

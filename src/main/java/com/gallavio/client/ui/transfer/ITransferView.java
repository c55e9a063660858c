package com.gallavio.client.ui.transfer;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * A view of the transfer state; bind subscribes it to its model.
 */
public interface ITransferView {

    Disposable bind();

    /**
     * What the user asks of the transfers from this view (pause, resume, retry...).
     */
    Observable<TransferViewIntent> intents();
}

package com.gallavio.client.ui.transfer;

import io.reactivex.disposables.Disposable;

/**
 * A view of the transfer state; bind subscribes it to its model.
 */
public interface ITransferView {

    Disposable bind();
}

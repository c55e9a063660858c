package com.gallavio.client.ui.transfer;

import io.reactivex.Observable;

public interface ITransferViewModel {

    Observable<TransferViewState> states();
}

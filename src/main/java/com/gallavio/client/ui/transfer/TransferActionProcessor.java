package com.gallavio.client.ui.transfer;

import io.reactivex.Observable;

/**
 * Turns an action of the user on a transfer view into its effects.
 */
public interface TransferActionProcessor {

    Observable<Object> processAction(Object action);
}

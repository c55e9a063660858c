package com.gallavio.client.transfer;

/**
 * Creates the transfer of a pending item; null when the item no longer needs one.
 */
public interface SingleTransferFactory<S extends SingleTransfer, P extends PendingTransfer> {

    S create(P pendingTransfer);
}

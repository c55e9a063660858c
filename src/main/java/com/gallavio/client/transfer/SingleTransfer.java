package com.gallavio.client.transfer;

/**
 * The transfer of one item.
 */
public interface SingleTransfer {

    TransferResult execute();
}

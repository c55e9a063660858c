package com.gallavio.client.transfer;

/**
 * TransferEngine deletes the item on SUCCESS and NOT_REQUIRED, continues on FAILED, and stops the
 * pass on INTERRUPTED and STORAGE_FULL.
 */
public enum TransferResult {
    SUCCESS,
    NOT_REQUIRED, // the transfer result indicates that the involved entity is not required any more
    INTERRUPTED,
    STORAGE_FULL,
    FAILED
}

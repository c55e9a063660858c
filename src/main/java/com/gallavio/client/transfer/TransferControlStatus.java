package com.gallavio.client.transfer;

/**
 * Whether the user paused the transfers.
 */
public enum TransferControlStatus {
    Playing,
    Paused
}

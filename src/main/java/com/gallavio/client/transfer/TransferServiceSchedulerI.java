package com.gallavio.client.transfer;

/**
 * Starts the service that runs the transfers.
 */
public interface TransferServiceSchedulerI {

    void start();
}

package com.gallavio.client.transfer;

import com.gallavio.client.network.NetworkStatus;

/**
 * Wakes the app up when the given network status is reached.
 */
public interface TransferNetworkWakeUpI {

    void schedule(NetworkStatus networkStatus);
}

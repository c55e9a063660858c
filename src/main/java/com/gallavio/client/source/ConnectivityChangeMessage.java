/*
 * Carries over the message bus the network status the device switched to, for receivers to read
 * through getNetworkStatus.
 */
package com.gallavio.client.source;

import com.gallavio.client.network.NetworkStatus;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the network connectivity of the device changed.
 */
public class ConnectivityChangeMessage extends BusMessage {

    /**
     * Fixed at construction; each message stands for one change.
     */
    private final NetworkStatus networkStatus;

    public ConnectivityChangeMessage(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }
}

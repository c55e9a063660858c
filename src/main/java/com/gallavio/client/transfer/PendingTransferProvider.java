package com.gallavio.client.transfer;

import com.gallavio.client.network.NetworkConstraint;
import com.gallavio.client.network.NetworkStatus;

/**
 * Picks the next transfer that the current network and network constraint allow: any transfer
 * on WiFi or with no constraint, only forced ones when WiFi is required, only small ones when
 * WiFi is required for large items. Nothing when disconnected.
 */
public class PendingTransferProvider {

    private final PendingTransferRepository repository;

    public static PendingTransferProvider from(PendingTransferRepository repository) {
        return new PendingTransferProvider(repository);
    }

    public PendingTransferProvider(PendingTransferRepository repository) {
        this.repository = repository;
    }

    public PendingTransfer getNext(NetworkStatus networkStatus, NetworkConstraint networkConstraint) {
        if (networkStatus == null || networkStatus == NetworkStatus.DISCONNECTED) {
            return null;
        }
        if (networkStatus == NetworkStatus.CONNECTED_WIFI || networkConstraint == null
                || networkConstraint == NetworkConstraint.ANY) {
            return repository.getNext();
        }
        if (networkConstraint == NetworkConstraint.WIFI_ONLY) {
            return repository.getNextForced();
        }
        return repository.getNextSmall();
    }
}

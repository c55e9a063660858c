package com.gallavio.client.transfer;

/**
 * An item waiting to be transferred (uploaded or downloaded).
 */
public interface PendingTransfer {

    boolean isForced();

    boolean isPauseForced();

    boolean isStorageFull();

    void setStorageFull(boolean storageFull);

    void setFailed(boolean failed);
}

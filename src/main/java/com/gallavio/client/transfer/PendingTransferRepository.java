package com.gallavio.client.transfer;

import io.reactivex.Observable;

import java.util.List;

/**
 * The queue of the pending transfers of one direction.
 */
public interface PendingTransferRepository<T extends PendingTransfer> {

    Observable<List<T>> getAll();

    /** The next transfer among all the queued ones, failed excluded. */
    T getNext();

    /** The next transfer that is not a large item. */
    T getNextSmall();

    /** The next transfer the user forced. */
    T getNextForced();

    void update(T pendingTransfer);

    void delete(T pendingTransfer);

    boolean hasFailedTransfers();

    void restoreFailedTransfers();

    /** Whether some transfers are blocked because the destination storage is full. */
    boolean hasBlockedTransfers();

    void restoreBlockedTransfers();
}

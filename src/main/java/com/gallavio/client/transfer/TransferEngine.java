package com.gallavio.client.transfer;

import com.gallavio.client.network.NetworkConstraintObserver;
import com.gallavio.client.network.NetworkStatusObserver;
import com.gallavio.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * This class is able to transfer all the pending transfers given by a {@link PendingTransferProvider}.
 * It uses a {@link SingleTransferFactory} to handle the different kind of pending transfers.
 * <p>
 * It is triggered by a {@link TransferTrigger}.
 * <p>
 * When there are failed transfers it delegates to the {@link TransferRetrierI}
 * to schedule a retry with a delay.
 *
 */
public class TransferEngine {

    /**
     * The delay before failed transfers are retried, counted from the end of a pass that leaves
     * failed items: 10 minutes.
     */
    public static final int TRANSFER_RETRY_INTERVAL = 10;
    public static final TimeUnit TRANSFER_RETRY_INTERVAL_TIME_UNIT = TimeUnit.MINUTES;

    protected final PendingTransferProvider pendingTransferProvider;
    protected final SingleTransferFactory singleTransferFactory;
    protected final PendingTransferRepository pendingTransferRepository;
    protected final NetworkStatusObserver networkStatusObserver;
    protected final NetworkConstraintObserver networkConstraintObserver;
    protected final TransferRetrierI transferRetrier;
    protected final String logTag;

    public TransferEngine(
            SingleTransferFactory singleTransferFactory,
            PendingTransferRepository pendingTransferRepository,
            NetworkStatusObserver networkStatusObserver,
            NetworkConstraintObserver networkConstraintObserver,
            TransferRetrierI transferRetrier,
            String logTag
    ){
        // The provider reads from the same repository that this class deletes from and updates, so
        // each getNext sees the outcome of the previous step.
        this.pendingTransferProvider = new PendingTransferProvider(pendingTransferRepository);
        this.singleTransferFactory = singleTransferFactory;
        this.pendingTransferRepository = pendingTransferRepository;
        this.networkStatusObserver = networkStatusObserver;
        this.networkConstraintObserver = networkConstraintObserver;
        this.transferRetrier = transferRetrier;
        this.logTag = logTag;
    }

    /**
     * Executes all the pending transfers and to the end returns false, i.e. the engine has been completed.
     * This method is also responsible to handle the transfer result.
     *  - When a transfer succeeds or if the entity that is being transferred is not required anymore it is deleted
     *    from the related repository
     *  - When a transfer is interrupted the iteration between the pending transfers is stopped
     *  - When a transfer fails the pending item is marked as failed and the iteration continues.
     *    At the end, if there are failed transfers, a retry is scheduled with a delay.
     *  - The case of {@link TransferResult#STORAGE_FULL} is handled by both the {@link TransferTrigger} and this class.
     *    In fact, when this class marks the pending transfer as 'storage full' it allows the trigger to
     *    be triggered again when the result set of the {@link PendingTransferRepository#getAll()} is updated
     *    with a different set of pending transfers.
     */
    public final boolean transfer() {

        Log.info(logTag, () -> "Executing all pending transfers");

        // The provider is queried again after every transfer, using the network status at that
        // moment. A network change mid-loop therefore changes, or ends, the selection.
        for (PendingTransfer pendingTransfer = getNextPendingTransfer(); pendingTransfer != null; pendingTransfer = getNextPendingTransfer()) {
            TransferResult transferResult = transfer(pendingTransfer);
            if(handleTransferResult(transferResult, pendingTransfer)) {
                continue;
            }
            break;
        }

        // This runs even when the loop stopped on INTERRUPTED or STORAGE_FULL, so failed items
        // from earlier in the pass still get a retry.
        scheduleRetryIfNeeded();
        Log.info(logTag, () -> "No more pending transfers");
        // Always false, whatever the outcome; it only signals that the pass has ended.
        return false;
    }

    /**
     * Given the current network status and constraint, this method find the next available pending transfer
     * that suites these conditions.
     */
    private PendingTransfer getNextPendingTransfer() {
        return pendingTransferProvider.getNext(
                networkStatusObserver.getCurrentStatus(),
                networkConstraintObserver.getStatus()
        );
    }

    private TransferResult transfer(PendingTransfer pendingTransfer) {
        Log.info(logTag, () -> "Executing "+pendingTransfer);
        SingleTransfer singleTransfer = singleTransferFactory.create(pendingTransfer);
        // If the factory builds nothing, the result is NOT_REQUIRED, so the pending item is
        // deleted rather than retried.
        if (singleTransfer != null) {
            return singleTransfer.execute();
        }
        return TransferResult.NOT_REQUIRED;
    }

    private void scheduleRetryIfNeeded(){
        if(pendingTransferRepository.hasFailedTransfers()) {
            transferRetrier.retry(TRANSFER_RETRY_INTERVAL, TRANSFER_RETRY_INTERVAL_TIME_UNIT);
        }
    }

    /**
     * Given a {@link TransferResult} and the related {@link PendingTransfer},
     * it operates on the related {@link PendingTransferRepository}.
     * This method is also responsible to indicate if the transfer has to continue or to be stopped.
     * <p>
     * It continues if:
     * - The transfer is successful, i.e {@link TransferResult#SUCCESS}.
     * - The transfer result notifies that the involved entity is not required any more, i.e {@link TransferResult#NOT_REQUIRED}.
     * - The transfer failed, i.e. {@link TransferResult#FAILED}.
     * It stops if:
     * - The storage is full, i.e. {@link TransferResult#STORAGE_FULL}.
     * - The transfer has been interrupted, i.e. {@link TransferResult#INTERRUPTED}.
     */
    protected boolean handleTransferResult(TransferResult transferResult, PendingTransfer pendingTransfer) {

        Log.info(logTag, () -> "Transfer completed with result: "+ transferResult);

        switch (transferResult) {
            case SUCCESS:
            case NOT_REQUIRED:
                pendingTransferRepository.delete(pendingTransfer);
                return true;
            case STORAGE_FULL:
                // Writes only when the flag flips, so a repeated STORAGE_FULL leaves the stored
                // item untouched.
                if(!pendingTransfer.isStorageFull()) {
                    pendingTransfer.setStorageFull(true);
                    pendingTransferRepository.update(pendingTransfer);
                }
                return false;
            case INTERRUPTED:
                return false;
            // Other items still run after a failure; the failed flag is what scheduleRetryIfNeeded
            // looks for.
            case FAILED:
                // the pending transfer might be re-executed in the future
                pendingTransfer.setFailed(true);
                pendingTransferRepository.update(pendingTransfer);
                return true;
            // Any result not listed stops the pass.
            default:
                return false;
        }
    }
}

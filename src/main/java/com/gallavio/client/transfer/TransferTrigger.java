package com.gallavio.client.transfer;

import com.gallavio.client.controller.BatteryLevelController;
import com.gallavio.client.network.NetworkConstraint;
import com.gallavio.client.network.NetworkStatus;
import com.gallavio.client.network.RoamingConstraint;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * This class combines multiple observables and when all its constraints are met, it calls the {@link TransferServiceSchedulerI}
 * to start the transfer. In order to be able to trigger the transfer it needs:
 * - A pending transfer suitable for the current network status and constraint
 * - Network is not roaming or roaming constraint is not {@link RoamingConstraint#OFF}
 * - There are pending transfer items in the related {@link PendingTransferRepository}
 * - Transfer control is not paused, {@link TransferControlStatus} is currently not paused
 * - Credentials check is not pending
 * - Battery is not low and this is not a forced transfer
 * - When required, free storage space
 */
public class TransferTrigger {

    private final Observable<NetworkStatus> networkStatus;
    private final Observable<NetworkConstraint> networkConstraint;
    private final Observable<RoamingConstraint> roamingConstraint;
    private final PendingTransferRepository pendingTransferRepository;
    private final TransferServiceSchedulerI transferServiceScheduler;
    private final TransferNetworkWakeUpI transferNetworkWakeUp;
    private final Observable<TransferControlStatus>  controlStatus;
    private final Observable<Boolean> credentialsCheckPending;
    private final Observable<BatteryLevelController.BatteryStatus> batteryStatus;
    private final Observable<Boolean> wasForced;
    private final Observable<Long> storageFreeSpace;
    private final String logTag;

    public TransferTrigger(
        Observable<NetworkStatus> networkStatus,
        Observable<NetworkConstraint> networkConstraint,
        Observable<RoamingConstraint> roamingConstraint,
        PendingTransferRepository pendingTransferRepository,
        TransferServiceSchedulerI transferServiceScheduler,
        TransferNetworkWakeUpI transferNetworkWakeUp,
        Observable<TransferControlStatus> controlStatus,
        Observable<Boolean> credentialsCheckPending,
        Observable<BatteryLevelController.BatteryStatus> batteryStatus,
        Observable<Boolean> wasForced,
        Observable<Long> storageFreeSpace,
        String logTag
    ) {
        this.networkStatus = networkStatus;
        this.networkConstraint = networkConstraint;
        this.roamingConstraint = roamingConstraint;
        this.pendingTransferRepository = pendingTransferRepository;
        this.transferServiceScheduler = transferServiceScheduler;
        this.transferNetworkWakeUp = transferNetworkWakeUp;
        this.controlStatus = controlStatus;
        this.credentialsCheckPending = credentialsCheckPending;
        this.batteryStatus = batteryStatus;
        this.wasForced = wasForced;
        this.storageFreeSpace = storageFreeSpace;
        this.logTag = logTag;
    }

    /**
     * Starts the observable and triggers the {@link TransferServiceSchedulerI}
     * when all the required subscribed observables are true and the state of the observables
     * has changed.
     *
     * This method is responsible also to start the network wake up
     * when there is no pending transfer suitable for the current network status and constraint.
     *
     * @return the disposable of the subscription.
     */
    public Disposable bind() {
        // Every true value starts the scheduler again, and false values are ignored. Repeated
        // trues mean repeated start calls.
        return asObservable().subscribe(
            allow -> {
                if (allow) {
                    Log.info(logTag, () -> "Starting transfer service");
                    transferServiceScheduler.start();
                }
            }, RXUtils.LOG_ERROR
        );
    }

    private Observable<Boolean> asObservable() {
        // True values from the free-space branch reach bind directly; they do not pass through
        // transferAllowed.
        return Observable.merge(
            commonTrigger(),
            storageFreeSpaceTrigger()
        );
    }

    private Observable<Boolean> commonTrigger() {
        // The pending list has no distinctUntilChanged, so every getAll emission re-runs
        // transferAllowed, even one with an identical list. That re-run is what lets a
        // storage-full item be reconsidered.
        return Observable.combineLatest(
            networkStatus.distinctUntilChanged(),
            networkConstraint.distinctUntilChanged(),
            roamingConstraint.distinctUntilChanged(),
            pendingTransfers(),
            controlStatus.distinctUntilChanged(),
            credentialsCheckPending.distinctUntilChanged(),
            batteryStatus.distinctUntilChanged(),
            wasForced.distinctUntilChanged(),
            this::transferAllowed
        );
    }

    private Observable<Boolean> storageFreeSpaceTrigger() {
        if(storageFreeSpace != null) {
            // Passes a value only when isIncreasing emits true and the repository has blocked
            // transfers. The blocked transfers are restored in doOnNext, before the true value
            // reaches bind.
            return RXUtils
                .isIncreasing(storageFreeSpace.distinctUntilChanged())
                .filter(RXUtils.FILTER_TRUE)
                .filter(b -> pendingTransferRepository.hasBlockedTransfers())
                .doOnNext(b -> pendingTransferRepository.restoreBlockedTransfers());
        }
        return Observable.empty();
    }

    private Observable<List<PendingTransfer>> pendingTransfers() {
        return pendingTransferRepository.getAll();
    }

    private boolean transferAllowed(
        NetworkStatus networkStatus,
        NetworkConstraint networkConstraint,
        RoamingConstraint roamingConstraint,
        List<PendingTransfer> pendingTransfers,
        TransferControlStatus controlStatus,
        Boolean credentialsCheckPending,
        BatteryLevelController.BatteryStatus batteryStatus,
        Boolean transferForced
    ) {
        // This is checked first, so an empty repository never schedules a network wake-up.
        if(pendingTransfers.isEmpty()){
            Log.info(logTag, () -> "There are no pending transfers");
            return false;
        }
        if(credentialsCheckPending) {
            Log.info(logTag, () -> "Credentials check pending");
            return false;
        }
        // The WiFi-only constraint is not checked here. On mobile it makes getNext return null,
        // which leads to the wake-up below.
        if(roamingConstraint == RoamingConstraint.OFF && networkStatus == NetworkStatus.CONNECTED_ROAMING) {
            Log.info(logTag, () -> "Transfer blocked due to roaming constraint");
            return false;
        }
        // Unlike TransferInterrupt, a low battery is waived only by the forced flag. Pause-forced
        // items get no exemption here.
        if(batteryStatus == BatteryLevelController.BatteryStatus.LOW && !transferForced){
            Log.info(logTag, () -> "Battery is low, transfer paused");
            return false;
        }

        // The next item is looked up before the pause check, because a pause-forced item overrides
        // the pause.
        PendingTransfer pendingTransfer = PendingTransferProvider
            .from(pendingTransferRepository)
            .getNext(networkStatus, networkConstraint);

        if(controlStatus == TransferControlStatus.Paused) {
            // While paused, a pause-forced next item allows the transfer at once, even if that
            // item is marked storage full.
            if(pendingTransfer != null && pendingTransfer.isPauseForced()) {
                return true;
            }
            Log.info(logTag, () -> "Transfer is paused");
            return false;
        }

        if(pendingTransfer == null) {
            Log.info(logTag, () -> "There is no next item given the current network status and constraint");
            // The current network status is insufficient to run the transfer or there is no pending transfer for it.
            // Schedule a wake up with the opposite status to run the transfer later on.
            NetworkStatus invertedNetworkStatus = NetworkStatus.CONNECTED_3G.equals(networkStatus) 
                ? NetworkStatus.CONNECTED_WIFI 
                : NetworkStatus.CONNECTED_3G;

            Log.info(logTag, () -> "Scheduling network wakeup with status: " + invertedNetworkStatus + " (current status is "+ networkStatus+")");
            transferNetworkWakeUp.schedule(invertedNetworkStatus);
            return false;
        }

        // A next item marked storage full keeps the trigger at false until getAll emits a list
        // whose next item is not marked, or a free-space increase restores blocked transfers.
        return !pendingTransfer.isStorageFull();
    }

}

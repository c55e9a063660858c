/*
 * Wires the reactive parts of the upload and download pipelines from singleton observers and
 * repositories. Each direction gets a trigger that starts the transfer service, an engine that
 * drains pending transfers, and a per-transfer interrupt Maybe. The two directions differ only in
 * the pending repository, the control status source, the forced flag source, the single-transfer
 * factory and the log tag. The upload trigger also watches free account space, which lets
 * TransferTrigger restore blocked transfers when space grows.
 */
package com.gallavio.client.transfer;

import android.content.Context;

import com.gallavio.client.account.AccountQuotaObserver;
import com.gallavio.client.controller.BatteryLevelController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.network.NetworkConstraint;
import com.gallavio.client.network.NetworkConstraintObserver;
import com.gallavio.client.network.NetworkStatusObserver;
import com.gallavio.client.network.RoamingConstraintObserver;
import com.gallavio.client.transfer.download.DownloadTransferControlRepository;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.transfer.download.SingleDownloadFactory;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.transfer.upload.SingleUploadFactory;
import com.gallavio.client.transfer.upload.UploadTransferControlRepository;
import com.gallavio.dal.ForcedDownloadRepository;
import com.gallavio.dal.ForcedUploadRepository;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.rx.RxCredentialsCheckPending;

import io.reactivex.Maybe;
import io.reactivex.Observable;

/**
 * This class creates the main components for the {@link TransferEngine} class.
 */
public class TransferCompositionRoot {

    /**
     * Free space from AccountQuotaObserver feeds the storage trigger. When that value increases
     * and the repository reports blocked transfers, the blocked transfers are restored and the
     * trigger emits true.
     */
    public static TransferTrigger createUploadTrigger(
            Context context,
            TransferServiceSchedulerI transferServiceScheduler,
            TransferNetworkWakeUpI transferNetworkWakeUp) {

        return new TransferTrigger(
            NetworkStatusObserver.getInstance().asObservable(),
            NetworkConstraintObserver.getInstance().asObservable(),
            RoamingConstraintObserver.getInstance().asObservable(),
            PendingUploadRepository.getInstance(context),
            transferServiceScheduler,
            transferNetworkWakeUp,
            UploadTransferControlRepository.getInstance().getStatus(),
            RxCredentialsCheckPending.observe(),
            PlatformFactory.getInstance()
                .createBatteryLevelController()
                .getBatteryStatusObserver(),
            ForcedUploadRepository.getInstance().wasForced(),
            AccountQuotaObserver.getInstance().getFreeSpace(),
            "UploadTrigger"
        );
    }

    /**
     * Passing null for storage space makes storageFreeSpaceTrigger return an empty observable.
     * Only the combined network, control, credential, battery and forced conditions can then start
     * a download.
     */
    public static TransferTrigger createDownloadTrigger(
            Context context,
            TransferServiceSchedulerI transferServiceScheduler,
            TransferNetworkWakeUpI transferNetworkWakeUp) {

        return new TransferTrigger(
            NetworkStatusObserver.getInstance().asObservable(),
            NetworkConstraintObserver.getInstance().asObservable(),
            RoamingConstraintObserver.getInstance().asObservable(),
            PendingDownloadRepository.getInstance(context),
            transferServiceScheduler,
            transferNetworkWakeUp,
            DownloadTransferControlRepository.getInstance().getStatus(),
            RxCredentialsCheckPending.observe(),
            PlatformFactory.getInstance()
                .createBatteryLevelController()
                .getBatteryStatusObserver(),
            ForcedDownloadRepository.getInstance().wasForced(),
            null, // free space is not observed for downloads
            "DownloadTrigger"
        );

    }

    /**
     * The engine receives the observer objects themselves, not their observables, because
     * TransferEngine reads the current network status and constraint synchronously each time it
     * picks the next pending transfer.
     */
    public static TransferEngine createDownloadEngine(
            Controller controller,
            Context context,
            TransferRetrierI transferRetrier){

        return new TransferEngine(
            new SingleDownloadFactory(controller),
            PendingDownloadRepository.getInstance(context),
            NetworkStatusObserver.getInstance(),
            NetworkConstraintObserver.getInstance(),
            transferRetrier,
            "DownloadEngine"
        );
    }

    /**
     * The retrier passed here is called once the pending list is drained, with a 10-minute delay,
     * but only if the repository still holds failed transfers.
     */
    public static TransferEngine createUploadEngine(
            Controller controller,
            Context context,
            TransferRetrierI transferRetrier) {

        return new TransferEngine(
            new SingleUploadFactory(controller),
            PendingUploadRepository.getInstance(context),
            NetworkStatusObserver.getInstance(),
            NetworkConstraintObserver.getInstance(),
            transferRetrier,
            "UploadEngine"
        );
    }

    /**
     * Returns a Maybe that emits TRUE the first time the combined conditions call for an
     * interrupt, and never completes empty while the sources stay open. The forced check comes
     * before the pause-forced check, so a transfer flagged both ways gets the forced setup.
     */
    public static Maybe<Boolean> createUploadInterrupt(PendingTransfer transfer) {
        if(transfer.isForced()) {
            // With the network constraint fixed to ANY, a WIFI_ONLY setting never blocks a forced
            // transfer on mobile data. Disconnection, roaming when roaming is off, pausing and
            // pending credentials still interrupt it. Low battery is ignored only while wasForced
            // emits true, not because of this transfer's own flag.
            return new TransferInterrupt(
                NetworkStatusObserver.getInstance().asObservable(),
                Observable.just(NetworkConstraint.ANY),
                RoamingConstraintObserver.getInstance().asObservable(),
                UploadTransferControlRepository.getInstance().getStatus(),
                RxCredentialsCheckPending.observe(),
                PlatformFactory.getBatteryLevelController().getBatteryStatusObserver(),
                ForcedUploadRepository.getInstance().wasForced(),
                "UploadInterrupt"
            ).asMaybe();
        }
        // Fixing control status to Playing and battery to OK means pausing and low battery never
        // interrupt a pause-forced transfer. This matches TransferTrigger, which starts such a
        // transfer even while paused.
        if (transfer.isPauseForced()) {
            return new TransferInterrupt(
                NetworkStatusObserver.getInstance().asObservable(),
                NetworkConstraintObserver.getInstance().asObservable(),
                RoamingConstraintObserver.getInstance().asObservable(),
                Observable.just(TransferControlStatus.Playing),
                RxCredentialsCheckPending.observe(),
                Observable.just(BatteryLevelController.BatteryStatus.OK),
                ForcedUploadRepository.getInstance().wasForced(),
                "UploadInterrupt"
            ).asMaybe();
        }
        // In the default case every condition reads its live source.
        return new TransferInterrupt(
            NetworkStatusObserver.getInstance().asObservable(),
            NetworkConstraintObserver.getInstance().asObservable(),
            RoamingConstraintObserver.getInstance().asObservable(),
            UploadTransferControlRepository.getInstance().getStatus(),
            RxCredentialsCheckPending.observe(),
            PlatformFactory.getBatteryLevelController().getBatteryStatusObserver(),
            ForcedUploadRepository.getInstance().wasForced(),
            "UploadInterrupt"
        ).asMaybe();
    }

    /**
     * Same three-way choice as uploads, using the download control status and the download forced
     * flag.
     */
    public static Maybe<Boolean> createDownloadInterrupt(PendingTransfer transfer) {
        if(transfer.isForced()) {
            // Only the network constraint is fixed here, so mobile data is allowed despite
            // WIFI_ONLY.
            return new TransferInterrupt(
                NetworkStatusObserver.getInstance().asObservable(),
                Observable.just(NetworkConstraint.ANY),
                RoamingConstraintObserver.getInstance().asObservable(),
                DownloadTransferControlRepository.getInstance().getStatus(),
                RxCredentialsCheckPending.observe(),
                PlatformFactory.getBatteryLevelController().getBatteryStatusObserver(),
                ForcedDownloadRepository.getInstance().wasForced(),
                "DownloadInterrupt"
            ).asMaybe();
        }
        if (transfer.isPauseForced()) {
            // Pause and battery are fixed so they cannot interrupt this download.
            return new TransferInterrupt(
                NetworkStatusObserver.getInstance().asObservable(),
                NetworkConstraintObserver.getInstance().asObservable(),
                RoamingConstraintObserver.getInstance().asObservable(),
                Observable.just(TransferControlStatus.Playing),
                RxCredentialsCheckPending.observe(),
                Observable.just(BatteryLevelController.BatteryStatus.OK),
                ForcedDownloadRepository.getInstance().wasForced(),
                "DownloadInterrupt"
            ).asMaybe();
        }
        return new TransferInterrupt(
            NetworkStatusObserver.getInstance().asObservable(),
            NetworkConstraintObserver.getInstance().asObservable(),
            RoamingConstraintObserver.getInstance().asObservable(),
            DownloadTransferControlRepository.getInstance().getStatus(),
            RxCredentialsCheckPending.observe(),
            PlatformFactory.getBatteryLevelController().getBatteryStatusObserver(),
            ForcedDownloadRepository.getInstance().wasForced(),
            "DownloadInterrupt"
        ).asMaybe();
    }
}

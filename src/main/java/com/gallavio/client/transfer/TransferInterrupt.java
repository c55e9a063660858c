package com.gallavio.client.transfer;

import com.gallavio.client.controller.BatteryLevelController;
import com.gallavio.client.network.NetworkConstraint;
import com.gallavio.client.network.NetworkStatus;
import com.gallavio.client.network.RoamingConstraint;
import com.gallavio.util.Log;

import io.reactivex.Maybe;
import io.reactivex.Observable;

/**
 * This class combines multiple observables and emits an event if there is a
 * condition for interrupting the transfer. When the interruption condition occurs,
 * it returns a Maybe emitting {@link Boolean#TRUE} so that the transfer can be completed.
 * If the transfer is not interrupted then it emits nothing.
 * <p>
 * The reasons for interrupting the transfer are:
 * - Network is DISCONNECTED
 * - Network is roaming and roaming constraint is OFF
 * - Network is mobile and mobile constraint is WiFi only
 * - Transfers are paused
 * - Credentials check is pending
 * - Battery is low and this is not a forced transfer
 * <p>
 * If the transfer is forced due to the status of the {@link PendingTransfer} that requires to be transferred,
 * then some of the reasons above are ignored.
 */
public class TransferInterrupt {

    private final Observable<NetworkStatus> networkStatus;
    private final Observable<NetworkConstraint> networkConstraint;
    private final Observable<RoamingConstraint> roamingConstraint;
    private final Observable<TransferControlStatus> controlStatus;
    private final Observable<BatteryLevelController.BatteryStatus> batteryStatus;
    private final Observable<Boolean> credentialsCheckPending;
    private final Observable<Boolean> wasForced;
    private final String logTag;

    protected TransferInterrupt(
        Observable<NetworkStatus> networkStatus,
        Observable<NetworkConstraint> networkConstraint,
        Observable<RoamingConstraint> roamingConstraint,
        Observable<TransferControlStatus> controlStatus,
        Observable<Boolean> credentialsCheckPending,
        Observable<BatteryLevelController.BatteryStatus> batteryStatus,
        Observable<Boolean> wasForced,
        String logTag
    ) {
        this.networkStatus = networkStatus;
        this.networkConstraint = networkConstraint;
        this.roamingConstraint = roamingConstraint;
        this.controlStatus = controlStatus;
        this.batteryStatus = batteryStatus;
        this.credentialsCheckPending = credentialsCheckPending;
        this.wasForced = wasForced;
        this.logTag = logTag;
    }

    /**
     * combineLatest emits nothing until every source has emitted once, so no interrupt can fire
     * before then. firstElement ends the subscription at the first true. If the sources complete
     * without a true, the Maybe completes empty.
     */
    protected Maybe<Boolean> asMaybe() {
        return Observable.combineLatest(
            networkStatus.distinctUntilChanged(),
            networkConstraint.distinctUntilChanged(),
            roamingConstraint.distinctUntilChanged(),
            controlStatus.distinctUntilChanged(),
            credentialsCheckPending.distinctUntilChanged(),
            batteryStatus.distinctUntilChanged(),
            wasForced.distinctUntilChanged(),
            TransferInterrupt::interruptCondition
        ).filter(interrupt -> interrupt)
         .doOnNext(b -> Log.debug(logTag,() -> "Interrupt!"))
         .firstElement();
    }

    /**
     * Returns true to interrupt. For example, CONNECTED_3G with WIFI_ONLY gives true.
     * CONNECTED_WIFI, Playing and battery OK give false. A LOW battery with transferForced true is
     * not a reason.
     */
    public static boolean interruptCondition(
        NetworkStatus networkStatus,
        NetworkConstraint networkConstraint,
        RoamingConstraint roamingConstraint,
        TransferControlStatus transferControlStatus,
        boolean credentialsCheckPending,
        BatteryLevelController.BatteryStatus batteryStatus,
        boolean transferForced
    ) {
        // A pending credentials check interrupts whatever the network or forced state.
        if(credentialsCheckPending) {
            return true;
        }

        boolean isNetworkDisconnected = networkStatus == NetworkStatus.DISCONNECTED;
        boolean isMobileBlocked = networkStatus == NetworkStatus.CONNECTED_3G &&
                networkConstraint == NetworkConstraint.WIFI_ONLY;
        boolean isRoamingBlocked = networkStatus == NetworkStatus.CONNECTED_ROAMING &&
                roamingConstraint == RoamingConstraint.OFF;
        boolean transferPaused = transferControlStatus == TransferControlStatus.Paused;
        boolean batteryLow = isBatteryLow(batteryStatus) && !transferForced;
        // This is true when every condition allows the transfer; it is negated below, so the
        // method returns true when at least one condition blocks it.
        boolean interrupt = !isNetworkDisconnected &&
            !isMobileBlocked &&
            !isRoamingBlocked &&
            !transferPaused &&
            !batteryLow;

        interrupt = !interrupt;
        return interrupt;
    }

    private static boolean isBatteryLow(BatteryLevelController.BatteryStatus batteryStatus) {
        return BatteryLevelController.BatteryStatus.LOW == batteryStatus;
    }

}

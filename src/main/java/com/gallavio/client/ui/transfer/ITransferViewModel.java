/*
 * Each input of a transfer view is handed over as an observable through its own setter: transfer
 * control status, user intents, transfer events, pending info, network status and constraints,
 * roaming, pending credentials check, battery and forced status. The view states built from these
 * inputs are read back through states().
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.controller.BatteryLevelController;
import com.gallavio.client.network.NetworkConstraint;
import com.gallavio.client.network.NetworkStatus;
import com.gallavio.client.network.RoamingConstraint;
import com.gallavio.client.transfer.TransferControlStatus;

import io.reactivex.Observable;

/**
 * The inputs of a transfer view and the view states made from them.
 */
public interface ITransferViewModel {

    void setTransferControlStatus(Observable<TransferControlStatus> transferStatus);

    /**
     * The user's intents, of the type ITransferView.intents() emits.
     */
    void setViewIntents(Observable<TransferViewIntent> viewIntents);

    void setTransferEvents(Observable<TransferEvent> transferEvents);

    void setTransferPendingInfo(Observable<TransferPendingInfo> transferPendingInfo);

    void setNetworkStatus(Observable<NetworkStatus> networkStatus);

    void setNetworkConstraint(Observable<NetworkConstraint> networkConstraint);

    void setRoamingConstraint(Observable<RoamingConstraint> roamingConstraint);

    void setCredentialsCheckPending(Observable<Boolean> credentialsCheckPending);

    void setBatteryStatus(Observable<BatteryLevelController.BatteryStatus> batteryStatus);

    void setForcedStatus(Observable<Boolean> forcedStatus);

    /**
     * The stream of view states built from the inputs set above.
     */
    Observable<TransferViewState> states();
}

/*
 * Turns a set of optional input streams into one stream of transfer view states. The setters only
 * store references. states() reads them when it is called, so they must be set before that call.
 * Any source left null falls back to an empty stream or to a single default value. Five intent
 * streams are merged, and each item goes through the action processor on the io scheduler. The
 * results are folded by the reducer and mapped to view states. The transfer status intent comes
 * from ten combined streams, ranked by a fixed priority ladder in combineTransferStatus.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BatteryLevelController;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.network.NetworkConstraint;
import com.gallavio.client.network.NetworkStatus;
import com.gallavio.client.network.RoamingConstraint;
import com.gallavio.client.transfer.TransferControlStatus;
import com.gallavio.util.RXFunctions;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds no subscriptions itself; every subscription to the stream returned by states() builds a
 * fresh pipeline over whatever source streams were stored at the time states() was called.
 */
public class TransferViewModel implements ITransferViewModel {

    private final TransferViewStateFactory transferViewStateFactory;
    private final TransferActionProcessor transferActionProcessor;
    private final TransferStateReducer transferStateReducer;
    private final Configuration configuration;

    // these are the streams of values to be used in intent creation
    private Observable<Boolean> credentialsCheckPending;
    private Observable<TransferEvent> transferEvents;
    private Observable<Boolean> forcedStatus;

    private Observable<BatteryLevelController.BatteryStatus> batteryStatus;
    private Observable<NetworkConstraint> networkConstraint;
    private Observable<NetworkStatus> networkStatus;
    private Observable<RoamingConstraint> roamingConstraint;

    private Observable<TransferViewIntent> viewIntents;
    private Observable<TransferControlStatus> transferStatus;
    private Observable<TransferPendingInfo> transferPendingInfo;

    public TransferViewModel(TransferStateReducer transferStateReducer,
                             TransferActionProcessor transferActionProcessor,
                             TransferViewStateFactory transferViewStateFactory,
                             Configuration configuration) {
        this.transferStateReducer = transferStateReducer;
        this.transferViewStateFactory = transferViewStateFactory;
        this.transferActionProcessor = transferActionProcessor;
        this.configuration = configuration;
    }

    /**
     * Setters only keep the reference, so a stream set after states() has been called is not part
     * of the stream it returned.
     */
    @Override
    public void setTransferControlStatus(Observable<TransferControlStatus> transferStatus) {
        this.transferStatus = transferStatus;
    }

    @Override
    public void setViewIntents(Observable<TransferViewIntent> viewIntents) {
        this.viewIntents = viewIntents;
    }

    @Override
    public void setTransferEvents(Observable<TransferEvent> transferEvents) {
        this.transferEvents = transferEvents;
    }

    @Override
    public void setTransferPendingInfo(Observable<TransferPendingInfo> transferPendingInfo) {
        this.transferPendingInfo = transferPendingInfo;
    }


    @Override
    public void setNetworkStatus(Observable<NetworkStatus> networkStatus) {
        this.networkStatus = networkStatus;
    }

    @Override
    public void setNetworkConstraint(Observable<NetworkConstraint> networkConstraint) {
        this.networkConstraint = networkConstraint;
    }

    @Override
    public void setRoamingConstraint(Observable<RoamingConstraint> roamingConstraint) {
        this.roamingConstraint = roamingConstraint;
    }

    @Override
    public void setCredentialsCheckPending(Observable<Boolean> credentialsCheckPending) {
        this.credentialsCheckPending = credentialsCheckPending;
    }

    @Override
    public void setBatteryStatus(Observable<BatteryLevelController.BatteryStatus> batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    @Override
    public void setForcedStatus(Observable<Boolean> forcedStatus) {
        this.forcedStatus = forcedStatus;
    }

    /**
     * Computes a stream for the different {@link TransferViewState} instances.
     *
     * @return a stream of states.
     */
    @Override
    public Observable<TransferViewState> states() {
        // merge interleaves the intents in arrival order, and flatMap lets results of several
        // actions overlap. scan emits the initial state first, so a subscriber gets a view state
        // right away. distinctUntilChanged then drops view states that are equal to the previous
        // one.
        return Observable.merge(intents())
                .observeOn(Schedulers.io())
                .flatMap(transferActionProcessor::processAction)
                .scan(TransferStateReducer.initialState(), transferStateReducer::reduce)
                .map(transferViewStateFactory::createViewState)
                .distinctUntilChanged();
    }

    /**
     * @return the list all intents
     */
    private List<Observable<? extends Object>> intents() {
        // The list order sets no priority; merge subscribes to all five and forwards items as they
        // arrive.
        return Arrays.asList(
                transferViewIntents(),
                transferItemInfoIntents(),
                transferStatusIntents(),
                progressIntents(),
                pendingItemsCountIntents()
        );
    }

    /**
     * The most direct forwarding of {@link TransferViewIntent}'s.
     *
     * @return the stream of the {@link TransferViewIntent}'s
     */
    private Observable<TransferViewIntent> transferViewIntents() {
        if (viewIntents != null) {
            return viewIntents;
        } else {
            // An empty stream completes at once, so merge carries on with the other intent
            // streams.
            return Observable.empty();
        }
    }

    /**
     * These are the {@link TransferItemInfo} being pending or currently synced.
     * Currently synced items have precedence over pending ones.
     *
     * @return the stream of {@link TransferItemInfo}'s
     */
    private Observable<TransferItemInfo> transferItemInfoIntents() {
        // Both inputs start with NO_ITEM_INFO, so combineLatest emits at subscription. The same
        // chosen item is not converted twice.
        return Observable
                .combineLatest(
                        pendingItemInfo(),
                        runningItemInfo(),
                        this::chooseItemInfo)
                .distinctUntilChanged()
                .flatMap(TransferItemInfoFactory::transferItemInfo);
    }

    private Observable<ItemInfo> pendingItemInfo() {
        return transferPendingInfo()
                .flatMap(info -> {
                    // Pending info without a first item emits nothing, so the previously known
                    // pending item stays in effect for chooseItemInfo.
                    if (info.firstItemInfo != null) {
                        return Observable.just(info.firstItemInfo);
                    } else {
                        return Observable.empty();
                    }
                })
                .startWith(ItemInfo.NO_ITEM_INFO)
                .distinctUntilChanged();
    }

    private Observable<ItemInfo> runningItemInfo() {
        return transferEvents()
                .map(event -> {
                    // END clears the running item, so the choice falls back to the pending item;
                    // any other event passes its own itemInfo.
                    if (TransferEvent.Type.END.equals(event.type)) {
                        return ItemInfo.NO_ITEM_INFO;
                    } else {
                        return event.itemInfo;
                    }
                })
                .startWith(ItemInfo.NO_ITEM_INFO)
                .distinctUntilChanged();
    }

    /**
     * Example: pending A and running NO_ITEM_INFO gives A; pending A and running B gives B.
     */
    private ItemInfo chooseItemInfo(ItemInfo pendingItemInfo, ItemInfo runningItemInfo) {
        return ItemInfo.NO_ITEM_INFO.equals(runningItemInfo) ? pendingItemInfo : runningItemInfo;
    }

    private Observable<TransferStatus> transferStatusIntents() {
        // Sources are matched to combineTransferStatus by position, so their order must follow its
        // parameter order. combineLatest emits only after every source has emitted once. isPending
        // has no start value, so no status appears until the first pending info arrives.
        return Observable.combineLatest(
                RXFunctions.toFunction(this::combineTransferStatus),
                Flowable.bufferSize(),
                isPending(),
                isRunning(),
                networkStatus(),
                networkConstraint(),
                roamingConstraint(),
                hasBlockedItems(),
                isPaused(),
                isCredentialsCheckPending(),
                isAutoPaused(),
                isForced()
        ).distinctUntilChanged();
    }

    private Observable<Progress> progressIntents() {
        // Only PROGRESS events carry progress here; repeated equal progress values are dropped.
        return transferEvents()
                .filter(transferEvent -> transferEvent.type == TransferEvent.Type.PROGRESS)
                .map(transferEvent -> transferEvent.progress)
                .distinctUntilChanged();
    }

    private Observable<Integer> pendingItemsCountIntents() {
        // The item count is forwarded as its own intent, separate from the boolean derived from it
        // in isPending.
        return transferPendingInfo()
                .map(info -> info.itemsCount)
                .distinctUntilChanged();
    }

    private Observable<TransferEvent> transferEvents() {
        return transferEvents != null ? transferEvents : Observable.<TransferEvent>empty();
    }

    private Observable<TransferPendingInfo> transferPendingInfo() {
        return transferPendingInfo != null ?
                transferPendingInfo : Observable.<TransferPendingInfo>empty();
    }

    /**
     * Checks run top to bottom and the first match wins. Example: items pending, not running,
     * CONNECTED_ROAMING, constraint ANY, roaming OFF, no blocked items, not paused gives Roaming.
     */
    private TransferStatus combineTransferStatus(
            Boolean syncSourcesPending,
            Boolean syncSourcesOngoing,
            NetworkStatus networkStatus,
            NetworkConstraint networkConstraints,
            RoamingConstraint roamingConstraints,
            Boolean hasBlockedItems,
            Boolean isPaused,
            Boolean isCredentialsCheckPending,
            Boolean isAutoPaused,
            Boolean isForced) {

        // A pending credentials check overrides everything, even pause or a running transfer.
        if (isCredentialsCheckPending) {
            return TransferStatus.Idle;
        }

        // No transfers, else return the transfer data
        if (!syncSourcesPending) {
            return TransferStatus.Idle;
        }

        // There is a transfer running, otherwise return a held sync (transfer pending) label
        if (syncSourcesOngoing) {
            if (isPaused) {
                return TransferStatus.Paused;
            }

            if (isAutoPaused && !isForced) {
                return TransferStatus.AutoPaused;
            }

            return TransferStatus.Running;
        }

        // If the network is not available, return the info about the network state
        if (networkStatus == NetworkStatus.DISCONNECTED) {
            // In each blocking network case an explicit pause is reported instead of the network
            // reason.
            if (isPaused) {
                return TransferStatus.Paused;
            }
            return TransferStatus.NoConnection;
        }

        // If the network is available, but it's 3G and the constraints require WiFi, show the
        // WiFi message
        if ((networkConstraints == NetworkConstraint.WIFI_ONLY
                || networkConstraints == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS) &&
                (networkStatus == NetworkStatus.CONNECTED_3G
                        || networkStatus == NetworkStatus.CONNECTED_ROAMING)) {
            if (isPaused) {
                return TransferStatus.Paused;
            }

            return TransferStatus.NeedWifi;
        }

        // If the network is available, but it's Roaming and we cannot sync in roaming, show the
        // Roaming message
        if (roamingConstraints == RoamingConstraint.OFF
                && networkStatus == NetworkStatus.CONNECTED_ROAMING) {
            if (isPaused) {
                return TransferStatus.Paused;
            }

            return TransferStatus.Roaming;
        }

        // Blocked items are checked before pause, so a paused queue with blocked items reports a
        // storage status. The subscription setting picks which of the two storage statuses is
        // used.
        if (hasBlockedItems) {
            if (configuration.getSubscriptionsEnabled()) {
                return TransferStatus.NeedStorage;
            } else {
                return TransferStatus.NeedStorageNoUpgrade;
            }
        }

        if (isPaused) {
            return TransferStatus.Paused;
        }

        // Reached only when items are pending, nothing is running and no network or storage reason
        // blocks them.
        if (isAutoPaused && !isForced) {
            return TransferStatus.AutoPaused;
        }

        return TransferStatus.Pending;
    }

    private Observable<Boolean> isRunning() {
        if (transferEvents != null) {
            // The running flag is delayed by debounce. A true passes as soon as its empty duration
            // stream completes, while a false waits one second. A START within that second cancels
            // the pending false, so short gaps between items don't flicker. startWith(false) gives
            // combineLatest an immediate value, and the final distinctUntilChanged drops the
            // debounced seed false that repeats it.
            return transferEvents
                    .scan(false, this::computeRunnning)
                    .distinctUntilChanged()
                    .debounce(this::debounceDuration)
                    .startWith(false)
                    .distinctUntilChanged();
        } else {
            // Without transfer events nothing is ever considered running.
            return Observable.just(false);
        }
    }

    private boolean computeRunnning(boolean previousState, TransferEvent event) {
        // START and PROGRESS mean running, and END means stopped. Any other event type keeps the
        // previous value, e.g. false, START, other, END gives false, true, true, false.
        if (event.type == TransferEvent.Type.START || event.type == TransferEvent.Type.PROGRESS) {
            return true;
        } else if (event.type == TransferEvent.Type.END) {
            return false;
        }

        return previousState;
    }

    // Switching to "not running" is delayed by one second, switching to "running" is immediate
    private Observable<Long> debounceDuration(boolean isRunning) {
        return isRunning ? Observable.empty() : Observable.timer(1, TimeUnit.SECONDS);
    }

    private Observable<Boolean> isPending() {
        // Pending means at least one item, so an itemsCount of 0 gives false.
        return transferPendingInfo()
                .map(info -> info.itemsCount > 0)
                .distinctUntilChanged();
    }

    private Observable<NetworkStatus> networkStatus() {
        // Without a network source the status counts as DISCONNECTED. Pending items that are not
        // running and not paused then show NoConnection.
        return networkStatus != null
                ? networkStatus.distinctUntilChanged() : Observable.just(NetworkStatus.DISCONNECTED);
    }

    private Observable<NetworkConstraint> networkConstraint() {
        // Unset constraints default to ANY and roaming ON, which never trigger the WiFi or roaming
        // statuses.
        return networkConstraint != null
                ? networkConstraint.distinctUntilChanged() : Observable.just(NetworkConstraint.ANY);
    }

    private Observable<RoamingConstraint> roamingConstraint() {
        return roamingConstraint != null
                ? roamingConstraint.distinctUntilChanged() : Observable.just(RoamingConstraint.ON);
    }

    private Observable<Boolean> hasBlockedItems() {
        return transferPendingInfo()
                .map(info -> info.hasBlockedItems)
                .startWith(false)
                .distinctUntilChanged();
    }

    private Observable<Boolean> isPaused() {
        if (transferStatus != null) {
            // Only the Paused control status counts as paused; every other value maps to false.
            return transferStatus
                    .map((status) -> status == TransferControlStatus.Paused)
                    .distinctUntilChanged();
        } else {
            return Observable.just(false);
        }
    }

    private Observable<Boolean> isCredentialsCheckPending() {
        if (credentialsCheckPending != null) {
            return credentialsCheckPending.distinctUntilChanged();
        } else {
            return Observable.just(false);
        }
    }

    private Observable<Boolean> isAutoPaused() {
        if (batteryStatus != null) {
            // Only a LOW battery counts as auto-paused; forced status can override it in
            // combineTransferStatus.
            return batteryStatus.map(status -> BatteryLevelController.BatteryStatus.LOW == status).distinctUntilChanged();
        } else {
            return Observable.just(false);
        }
    }

    private Observable<Boolean> isForced() {
        if (forcedStatus != null) {
            // The Boolean is unboxed before repeats are dropped, and when no source is set the
            // value is false, so auto-pause applies.
            return forcedStatus.map(it -> it.booleanValue()).distinctUntilChanged();
        } else {
            return Observable.just(false);
        }
    }
}

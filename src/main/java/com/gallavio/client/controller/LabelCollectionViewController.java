/*
 * Keeps a collection view refreshed while it is alive. init stores the view and registers a bus
 * handler for label membership messages; that handler's listener is an updater that calls
 * updateView() on the view. destroy unregisters the handler and disposes the updater. destroy
 * needs init to have run first, because unregistering uses the handler that init creates. Failures
 * in either step are logged and not rethrown.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.ui.view.CollectionView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

/**
 * Implementation of the {@link ICollectionViewController} that provides the Controller logic for
 * a view that handles labels. Basically, this controller:
 *
 * <ul>
 *     <li>Registers a listener in the bus for label membership events and updates the view when a new event is fired</li>
 * </ul>
 */
public class LabelCollectionViewController implements ICollectionViewController {

    private static final String TAG_LOG = LabelCollectionViewController.class.getSimpleName();

    private CollectionView view;
    private LabelMembershipTableEventHandler labelMembershipTableEventHandler;
    private MetadataTableBasicUpdater labelMembershipUpdater;

    public static ICollectionViewController createNew() {
        return new LabelCollectionViewController();
    }

    @Override
    public void init(CollectionView view) {
        this.view = view;

        try {
            registerLabelMembershipMessage();
        }catch (Exception e) {
            Log.error(TAG_LOG, () -> "The view controller cannot register for the messages", e);
        }
    }

    @Override
    public void destroy() {
        try {
            unregisterLabelMembershipMessage();
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "The view controller cannot unregister for the messages", e);
        }
    }

    private void registerLabelMembershipMessage() {
        labelMembershipTableEventHandler = new LabelMembershipTableEventHandler();
        // The lambda reads the view field when it runs, so updates always go to the view most
        // recently passed to init.
        labelMembershipUpdater = new MetadataTableBasicUpdater(() -> view.updateView());
        labelMembershipTableEventHandler.setListener(labelMembershipUpdater);
        BusService.registerMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
    }

    private void unregisterLabelMembershipMessage() {
        BusService.unregisterMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
        // This detaches the updater from the handler, so the handler no longer holds a reference
        // to it after unregistering.
        labelMembershipTableEventHandler.setListener(null);

        // The updater is nulled after disposal. A second destroy call then skips onDestroy, while
        // the handler is still unregistered and cleared again.
        if(labelMembershipUpdater != null) {
            labelMembershipUpdater.onDestroy();
            labelMembershipUpdater = null;
        }
    }
}

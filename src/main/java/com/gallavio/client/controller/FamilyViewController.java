/*
 * Base grid controller for family views: it opens items in a previewer and keeps the grid in step
 * with the family metadata table through a bus handler. The handler and its updater are created
 * lazily on first registration and reused afterwards, registeredOnBus keeps the handler from being
 * registered twice, and unregisterBusListener clears that flag so it can be registered again.
 * Thumbnails bind local metadata through the superclass, then fetch the best thumbnail
 * asynchronously at the item's size and ignore errors. Subclasses supply the query result provider
 * that the previewer uses.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.RXUtils;
import com.gallavio.util.Size;
import com.gallavio.util.bus.BusService;

import io.reactivex.disposables.Disposable;

public abstract class FamilyViewController extends ThumbnailsGridViewController {
    private static final String TAG_LOG = FamilyViewController.class.getSimpleName();

    protected MetadataTableEventHandler metadataTableEventHandler;
    protected MetadataTableBasicUpdater metadataUpdater;
    /**
     * Set by registerBusListenerIfNeeded and cleared by unregisterBusListener.
     */
    protected boolean registeredOnBus = false;
    private final ThumbnailsProvider thumbnailsProvider;
    protected FamilyPlugin familyPlugin;

    public FamilyViewController(ThumbnailsGridView thumbnailsGrid, Controller c) {
        super(thumbnailsGrid, c);
        familyPlugin = c.getRefreshablePluginManager().getFamilyPlugin();
        thumbnailsProvider = new ThumbnailsProvider(familyPlugin.getSapiRemoteItemsRetriever(), familyPlugin.getThumbnailsNameProvider(), c);
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return familyPlugin;
    }

    @Override
    protected void openItem(Long itemId) {
        // The previewer starts at itemId within the results filtered by the current search, so
        // paging stays inside those matches.
        new Previewer(familyPlugin, controller).open(
                getQueryResultProvider().withSearchStringFilter(getSearchFilter(), getFilterFromSearch()).atItemId(itemId),
                4,
                view);
    }

    protected void unregisterBusListener() {
        BusService.unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        registeredOnBus = false;
    }

    protected Table getFamilyMetadataTable() {
        return familyPlugin.getFamilyItemsMetadata().getMetadataTable();
    }

    protected void registerBusListenerIfNeeded() {
        if (registeredOnBus) return;
        // Created only once; later registrations reuse the same handler and updater.
        if (metadataTableEventHandler == null) {
            metadataTableEventHandler = new MetadataTableEventHandler(getFamilyMetadataTable(), familyPlugin);
            metadataUpdater = getThumbnailsGridViewBasicUpdater();
            metadataTableEventHandler.setListener(metadataUpdater);
        }
        BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        registeredOnBus = true;
    }

    protected MetadataTableBasicUpdater getThumbnailsGridViewBasicUpdater() {
        return new MetadataTableBasicUpdater(new Runnable() {
            @Override
            public void run() {
                // Every metadata change, single or bulk, triggers a full reload of the data set
                // and the view.
                reloadDataSetAndUpdateView();
            }
        });
    }

    @Override
    public Disposable bindMetadataAndLocalThumbnail(final ThumbnailView item, final Tuple metadata, final ThumbnailView.BindToken token) {
        // The superclass binds local data first; the Disposable returned is the async thumbnail
        // subscription, which the caller can dispose to stop it.
        super.bindMetadataAndLocalThumbnail(item, metadata, token);
        ThumbnailsProvider provider = new ThumbnailsProvider(getRefreshablePlugin(), controller);
        return provider.getThumbnailsAsync(metadata, getRefreshablePlugin(), getThumbnailSize(item))
                .subscribe(
                        bestZoomInfo -> setBestLocalThumbnail(item, token, bestZoomInfo),
                        RXUtils.IGNORE_ERROR);
    }

    /**
     * Uses the view's current thumbnail dimensions as the requested size.
     */
    private Size getThumbnailSize(ThumbnailView item) {
        return new Size(item.getThumbWidth(), item.getThumbHeight());
    }

    @Override
    public boolean supportsSearchFilter() {
        return true;
    }

    /**
     * Overridden as a no-op, so select-all has no effect in family grids.
     */
    @Override
    public void selectAllItems() {
        //Do Nothing
    }

    protected abstract QueryResultProvider getQueryResultProvider();
}

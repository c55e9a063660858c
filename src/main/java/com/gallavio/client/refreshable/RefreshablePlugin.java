/*
 * Contract of one synced content kind. It covers its identity and labels, its
 * RefreshablePluginConfig and sync source, and its metadata and excluded metadata tables. It also
 * covers the factories that build the ordered views, data projections, remote retriever, thumbnail
 * names and metadata info for its items. Implementations also say what the UI may offer for the
 * content: casting, previews when sharing, posting to the family hub and a forced choice of
 * download location.
 */
package com.gallavio.client.refreshable;

import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.client.source.ThumbnailsNameProvider;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;

import java.util.Map;
import java.util.Vector;

/**
 * A kind of content the app keeps in sync with the server (contacts, gallery, music, files,
 * family), identified by its id and tag.
 */
public interface RefreshablePlugin {

    /**
     * Must stay the same across runs: RefreshablePluginConfig appends it to every configuration
     * key of this plugin, so changing it loses the stored settings and the stored sync config.
     */
    int getId();

    String getTag();

    String getLabel();

    String getBottomBarLabel();

    RefreshablePluginConfig getConfig();

    boolean isMedia();

    int getUiSourceIndex();

    SyncSource getSyncSource();

    int prepareRefresh(int direction);

    Table getMetadataTable();

    Table getExcludedMetadataTable();

    ContentResolver getContentResolver();

    ItemPlayer getItemPlayer();

    Vector<String> getSapiMediaTypes();

    String getLabelType();

    SapiRemoteItemsRetriever getSapiRemoteItemsRetriever();

    ThumbnailsNameProvider getThumbnailsNameProvider();

    boolean getUseAsyncMetadataAdapter();

    boolean getForceSelectionOfDownloadLocation();

    boolean getSupportsPostToFamilyHub();

    boolean supportPreviewsWhenSharingItems();

    boolean supportsItemCast();

    Widget createSourceDetailedWidget();

    String[] createDataProjection();

    Map<String, String> createDataProjectionMap();

    MediaOrderedView createDetailedMediaOrderedView(Table metadataTable, ThumbnailsGridViewController.ViewOrder viewOrder);

    MediaOrderedView createDetailedMediaOrderedViewForLabelItems(Table metadataTable);

    MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple item);

    /**
     * The scanner of the local items of this content, null when it has none.
     */
    MediaSourcePluginScanner getMediaScanner();
}

/*
 * Builds the family Files tab as a list. It creates a controller given the file and audio media
 * types, and a list adapter over the family plugin's metadata table with one section per posting
 * date. The refreshable plugin id and tag tie the tab's empty placeholder to the files source.
 */
package com.gallavio.android.activities.view;

import android.support.v7.widget.RecyclerView;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.adapter.ListMediaMetadataRVAdapter;
import com.gallavio.android.controller.AndroidFamilyViewController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.ui.Screen;

/**
 * The Files tab of the family hub: the files and tracks posted to the family, as a list with a
 * section per posting date.
 */
public class AndroidDocsFamilyView extends AndroidFamilyView {

    @Override
    protected ThumbnailsGridViewController createController() {
        return new AndroidFamilyViewController(this, globalController, "file", "audio");
    }

    @Override
    public LayoutType getLayoutType() {
        return LayoutType.List;
    }

    @Override
    protected RecyclerView.Adapter createRVAdapter() {
        // The controller also serves as the thumbnail binder. getUseAsyncFamilyAdapter decides
        // whether drawables are then bound asynchronously.
        ListMediaMetadataRVAdapter metadataAdapter = new ListMediaMetadataRVAdapter(MediaTypePluginManager
                .createThumbnailViewFactoryProvider((Screen) getContainerUiScreen()), getController(),
                createMetadataSectionFactory(FamilyItemsMetadata.METADATA_POSTING_DATE), getUseAsyncFamilyAdapter());
        // Set before rows are bound, because the adapter reads each row's full metadata from this
        // table by id.
        metadataAdapter.setMetadataTable(getFamilyPlugin().getMetadataTable());
        // Stored in the inherited adapter field as well as returned, so the rest of the view
        // reaches the same instance.
        adapter = metadataAdapter;
        return adapter;
    }

    /**
     * The empty placeholder is the one of the files source.
     */
    @Override
    protected Integer getRefreshablePluginId() {
        return RefreshablePluginManager.FILES_ID;
    }

    @Override
    protected String getRefreshablePluginTag() {
        return RefreshablePluginManager.FILES_TAG;
    }
}

package com.gallavio.android.activities.view;

import android.support.v7.widget.RecyclerView;

import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.activities.adapter.GridMediaMetadataRVAdapter;
import com.gallavio.android.controller.AndroidFamilyViewController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.ui.Screen;

/**
 * The Gallery tab of the family hub: the pictures and videos posted to the family, as a grid
 * with a section per posting date.
 */
public class AndroidGalleryFamilyView extends AndroidFamilyView {

    @Override
    protected ThumbnailsGridViewController createController() {
        return new AndroidFamilyViewController(this, globalController, "picture", "video");
    }

    @Override
    protected RecyclerView.Adapter createRVAdapter() {
        GridMediaMetadataRVAdapter metadataAdapter = new GridMediaMetadataRVAdapter(MediaTypePluginManager
                .createThumbnailViewFactoryProvider((Screen) getContainerUiScreen()), getController(),
                createMetadataSectionFactory(FamilyItemsMetadata.METADATA_POSTING_DATE), getUseAsyncFamilyAdapter());
        metadataAdapter.setMetadataTable(getFamilyPlugin().getMetadataTable());
        adapter = metadataAdapter;
        return adapter;
    }

    /**
     * The empty placeholder is the one of the gallery source.
     */
    @Override
    protected Integer getRefreshablePluginId() {
        return RefreshablePluginManager.GALLERY_ID;
    }

    @Override
    protected String getRefreshablePluginTag() {
        return RefreshablePluginManager.GALLERY_TAG;
    }
}

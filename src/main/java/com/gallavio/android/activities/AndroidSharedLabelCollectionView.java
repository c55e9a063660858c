package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.adapter.CollectionRVAdapter;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.CollectionItemsSelectionHandler;
import com.gallavio.client.collection.CollectionProvider;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ICollectionViewController;
import com.gallavio.client.controller.LabelCollectionViewController;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.CollectionView;
import com.gallavio.ui.util.recyclerView.RecyclerViewLayoutChangeListener;

import java.util.Hashtable;
import java.util.Map;

/**
 * The items of a label's collection (registered in {@link CollectionProvider}) as thumbnails. A tap
 * opens the item's preview on the same collection, a long tap starts the selection; label
 * membership changes reload the collection.
 */
public class AndroidSharedLabelCollectionView extends BasicFragment implements CollectionView {

    private static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";
    private static final String EXTRA_LAYOUT_TYPE = "EXTRA_LAYOUT_TYPE";

    private final ICollectionViewController viewController = LabelCollectionViewController.createNew();
    private CollectionRVAdapter adapter;

    public static AndroidSharedLabelCollectionView createNew() {
        AndroidSharedLabelCollectionView view = new AndroidSharedLabelCollectionView();
        view.setArguments(new Bundle());
        return view;
    }

    public AndroidSharedLabelCollectionView withCollectionId(long collectionId) {
        getArguments().putLong(EXTRA_COLLECTION_ID, collectionId);
        return this;
    }

    public AndroidSharedLabelCollectionView withLayoutType(ThumbnailsGridView.LayoutType layoutType) {
        getArguments().putString(EXTRA_LAYOUT_TYPE, layoutType.name());
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long collectionId = getArguments().getLong(EXTRA_COLLECTION_ID);
        Collection collection = CollectionProvider.getCollection(collectionId);
        ThumbnailsGridView.LayoutType layoutType = ThumbnailsGridView.LayoutType.valueOf(getArguments().getString(EXTRA_LAYOUT_TYPE));
        int spanCount = ThumbnailsGridView.LayoutType.List.equals(layoutType) ? 1
                : ThumbnailsGridView.LayoutType.Mosaic.equals(layoutType) ? RecyclerViewLayoutChangeListener.MOSAIC_VIEW_COLUMNS_COUNT_DEFAULT
                : RecyclerViewLayoutChangeListener.GRID_VIEW_COLUMNS_COUNT_DEFAULT;

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
        adapter = new CollectionRVAdapter((Screen) getActivity(), layoutType, collection, spanCount)
                .withCollectionItemsSelectionHandler(new CollectionItemsSelectionHandler(collection,
                        position -> openItem(collection, collectionId, position)));
        recyclerView.setAdapter(adapter);
        viewController.init(this);
        return recyclerView;
    }

    /**
     * Pictures and videos open in the media preview, the other items in the file preview.
     */
    private void openItem(Collection collection, long collectionId, int position) {
        ViewTypes.ViewType viewType = collection.getItemViewType(position);
        Map<String, Object> params = new Hashtable<>();
        params.put(AndroidCollectionItemPreview.EXTRA_PARAM_COLLECTION_ID, collectionId);
        params.put(AndroidCollectionItemPreview.EXTRA_PARAM_COLLECTION_POSITION, position);
        Controller.getInstance().getDisplayManager().showScreen(
                viewType == ViewTypes.ViewType.PICTURE || viewType == ViewTypes.ViewType.VIDEO
                        ? Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID
                        : Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID, params);
    }

    @Override
    public void updateView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> adapter.reloadCollection());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewController.destroy();
    }
}

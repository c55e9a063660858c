package com.gallavio.android.activities.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadViewController;
import com.gallavio.android.mediatype.NativeFolderThumbnailView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The device folders of the selective upload screen: one NativeFolderThumbnailView per row of
 * the controller's native folder cursor (one row per native folder name, with its first item).
 */
public class NativeFolderRVAdapter extends MediaMetadataRVAdapter {

    private static final String NATIVE_FOLDER_VIEW_TYPE_STRING = "native_folder_view";
    private static final int NATIVE_FOLDER_VIEW_TYPE = 37;

    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();

    static {
        PLUGIN_TO_VIEW_TYPE_MAP.put(NATIVE_FOLDER_VIEW_TYPE_STRING, NATIVE_FOLDER_VIEW_TYPE);
    }

    private final Activity mActivity;
    private final AndroidChronologicalSelectiveUploadViewController mController;

    public NativeFolderRVAdapter(Activity activity,
                                 AndroidChronologicalSelectiveUploadViewController controller,
                                 ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
                                 ThumbnailViewBinder thumbnailBinder,
                                 MetadataSectionFactory metadataSectionFactory,
                                 boolean useAsync) {
        super(thumbnailViewFactoryProvider, thumbnailBinder, metadataSectionFactory, useAsync);
        mActivity = activity;
        mController = controller;
    }

    /**
     * Folder rows have a view type of their own, so they never share holders with the media
     * items shown by the other adapters of the same list.
     */
    @Override
    public MediaThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaThumbnailViewHolder(createNativeFolderView());
    }

    /**
     * The folder view does not depend on the media type of the folder's first item.
     */
    @Override
    protected ThumbnailView createViewFromFactory(ThumbnailViewFactory f) {
        return createNativeFolderView();
    }

    private ThumbnailView createNativeFolderView() {
        return new NativeFolderThumbnailView(mActivity, mController);
    }

    @Override
    public int getItemViewType(int position) {
        return NATIVE_FOLDER_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }
}

package com.gallavio.android.activities.adapter;

import android.view.ViewGroup;

import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Cursor adapter of media items: each row of the metadata cursor becomes a thumbnail view created
 * by the factory of the item's media type and filled by the thumbnail binder.
 * Items can be grouped into sections through a MetadataSectionFactory.
 */
public abstract class MediaMetadataRVAdapter extends BaseASyncCursorRVAdapter implements SectionItem {

    private static final String TAG_LOG = MediaMetadataRVAdapter.class.getSimpleName();

    private static final Map<String, Integer> MEDIA_TYPE_TO_VIEW_TYPE_MAP = new HashMap<>();

    static {
        for (ViewTypes.ViewType viewType : ViewTypes.ViewType.values()) {
            MEDIA_TYPE_TO_VIEW_TYPE_MAP.put(ViewTypes.getMediaType(viewType.ordinal()), viewType.ordinal());
        }
    }

    /**
     * Creates the section an item belongs to.
     */
    public interface MetadataSectionFactory {
        SectionItem.Section createSectionForItem(Tuple item);
    }

    private final ThumbnailViewFactoryProvider mThumbnailViewFactoryProvider;
    private final ThumbnailViewBinder mThumbnailViewBinder;
    private final boolean mUseAsync;
    private MetadataSectionFactory mMetadataSectionFactory;
    private Table mMetadataTable;

    public MediaMetadataRVAdapter(ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
                                  ThumbnailViewBinder thumbnailBinder,
                                  MetadataSectionFactory metadataSectionFactory,
                                  boolean useAsync) {
        super(null);
        mThumbnailViewFactoryProvider = thumbnailViewFactoryProvider;
        mThumbnailViewBinder = thumbnailBinder;
        mMetadataSectionFactory = metadataSectionFactory;
        mUseAsync = useAsync;
    }

    public void setMetadataSectionFactory(MetadataSectionFactory metadataSectionFactory) {
        mMetadataSectionFactory = metadataSectionFactory;
        notifyDataSetChanged();
    }

    public void setMetadataTable(Table metadataTable) {
        mMetadataTable = metadataTable;
    }

    /**
     * Creates the thumbnail view of this layout from the media type factory.
     */
    protected abstract ThumbnailView createViewFromFactory(ThumbnailViewFactory f);

    /**
     * Gives the holder its size before it is bound. By default the view keeps its own size.
     */
    protected void settleHolderViewSize(MediaThumbnailViewHolder holder, int position) {
    }

    @Override
    public MediaThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ThumbnailViewFactory factory = mThumbnailViewFactoryProvider
                .getThumbnailViewFactoryForType(ViewTypes.getMediaType(viewType));
        return new MediaThumbnailViewHolder(createViewFromFactory(factory));
    }

    @Override
    public void onBindViewHolder(MediaThumbnailViewHolder holder, int position) {
        if (!isCursorOperable() || !mCursor.moveToPosition(position)) {
            Log.error(TAG_LOG, "Cannot move metadata cursor to position " + position);
            return;
        }
        // The cursor holds only the ids and media types (createDataProjection): the item is read
        // from the metadata table.
        Long itemId = getItemId(mCursor);
        Tuple item = getItemTuple(itemId);
        if (item == null) {
            Log.error(TAG_LOG, "Cannot find metadata item " + itemId);
            return;
        }
        ThumbnailView thumbnailView = holder.getThumbnailView();
        ThumbnailView.BindToken token = thumbnailView.getBindToken(itemId);
        settleHolderViewSize(holder, position);
        mThumbnailViewBinder.bindMetadataAndLocalThumbnail(thumbnailView, item, token);
        if (mUseAsync) {
            bindDrawableAsync(holder);
        }
    }

    /**
     * Reads the item with the given id from the metadata table.
     */
    protected Tuple getItemTuple(Long itemId) {
        return MediaMetadataUtils.retrieveItemTuple(itemId, mMetadataTable);
    }

    @Override
    public int getItemViewType(int position) {
        if (isCursorOperable() && mCursor.moveToPosition(position)) {
            return ViewTypes.getViewType(getItemType(mCursor)).ordinal();
        }
        return ViewTypes.ViewType.FILE.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return MEDIA_TYPE_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(MEDIA_TYPE_TO_VIEW_TYPE_MAP);
    }

    @Override
    public Section getItemSection(int position) {
        if (mMetadataSectionFactory == null || !isCursorOperable() || !mCursor.moveToPosition(position)) {
            return null;
        }
        Tuple item = getItemTuple(getItemId(mCursor));
        return item != null ? mMetadataSectionFactory.createSectionForItem(item) : null;
    }
}

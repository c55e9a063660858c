package com.gallavio.android.activities.adapter;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * MosaicMediaMetadataRVAdapter implements a simple cursor-based adapter that displays a mosaic list of media items
 */
public class MosaicMediaMetadataRVAdapter extends MediaMetadataRVAdapter {

    private static final String TAG = "MosaicMediaMetadataRVAdapter";

    // Attributes
    private int mSpanCount;
    private RecyclerView mAssignedRecyclerView;

    /**
     * Default constructor
     *
     * @param thumbnailViewFactoryProvider the provider of the item thumbnail views
     * @param thumbnailBinder the item thumbnail view binder
     * @param metadataSectionFactory the factory for creating the sections
     * @param byDate whether to group items in sections
     * @param spanCount the number of columns of the mosaic
     */
    public MosaicMediaMetadataRVAdapter(ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
                                        ThumbnailViewBinder thumbnailBinder,
                                        MetadataSectionFactory metadataSectionFactory,
                                        boolean byDate,
                                        int spanCount) {
        super(thumbnailViewFactoryProvider, thumbnailBinder, metadataSectionFactory, byDate);
        mSpanCount = spanCount;
    }

    public void setSpanCount(int spanCount) {
        mSpanCount = spanCount;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mAssignedRecyclerView = recyclerView;
    }

    @Override
    protected ThumbnailView createViewFromFactory(ThumbnailViewFactory f) {
        return f.createMosaicThumbnailView();
    }

    @Override
    protected void settleHolderViewSize(MediaThumbnailViewHolder holder, int position) {
        // Needs onAttachedToRecyclerView to have run first, because mAssignedRecyclerView is null
        // until then.
        int width = mAssignedRecyclerView.getMeasuredWidth();
        // Integer division, so 1080 px over 3 spans gives 360 per column. mSpanCount must be
        // non-zero, or this throws ArithmeticException.
        int spanWidth = width / mSpanCount;
        int height = 0;
        Long metadataId = getItemId(position);
        // Before the RecyclerView is measured its width is 0, so no layout params are set and the
        // holder keeps its current size.
        if (spanWidth > 0) {
            // Compute aspect ratio
            double aspectRatio;
            if (!skipCheckingThumbnailAspectRatioInDb()) {
                try {
                    // Reads whatever row the cursor currently points at. This method never moves
                    // it to position.
                    long l = mCursor.getLong(mCursor.getColumnIndex("thumbnail_aspect_ratio"));
                    aspectRatio = ThumbnailCreationInfo.dbAspectRatioToPlainNormalized(l);
                } catch (Exception e) {
                    aspectRatio = 0.0;
                    Log.error(TAG, "Exception while reading from tuple", e);
                }
            } else {
                aspectRatio = 0.0;
            }
            // The ratio is width over height: a 360 px span with ratio 1.5 gives a height of 240.
            if (Double.compare(aspectRatio, 0.0) != 0) {
                height = (int)(((double)spanWidth / aspectRatio));
            } else {
                // A zero ratio from the cursor, or a failed read, gets a second try through the
                // item's tuple, looked up by id.
                Tuple tuple = getItemTuple(metadataId);
                // Compute aspect ratio
                if (!skipCheckingThumbnailAspectRatioInDb()) {
                    try {
                        long l = tuple.getLongField(tuple.getColIndexOrThrow("thumbnail_aspect_ratio"));
                        aspectRatio = ThumbnailCreationInfo.dbAspectRatioToPlainNormalized(l);
                    } catch (Exception e) {
                        aspectRatio = 0.0;
                        Log.error(TAG, "Exception while reading from tuple", e);
                    }
                }
                if (Double.compare(aspectRatio, 0.0) != 0) {
                    height = (int)((double)spanWidth / aspectRatio);
                } else {
                    // Fall back to the bounds of the local thumbnail file
                    ThumbnailsProvider.ThumbnailInfo t = ThumbnailsProvider.getLocalThumbnails(tuple);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the dimensions are decoded; no pixel memory is allocated.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(t.thumbnailPath, options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;
                    // When the file can't be decoded, outWidth is -1, so the item falls back to a
                    // square.
                    if (imageWidth > 0) {
                        // Scales the file's proportions to the span: a 400x600 file in a 360 px
                        // span gives 540.
                        height = (int)((double)spanWidth / imageWidth * imageHeight);
                    } else {
                        height = spanWidth;
                    }
                }
            }

            // Size the item to the span width keeping the thumbnail aspect ratio
            holder.itemView.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(spanWidth, height));
        }
    }

    /**
     * By default check in db if a specific thumbnail of an item
     * persists its aspect ratio.
     * It is needed to tweak the RecyclerView list items containers to
     * adjust themselves to the viewtype's need.
     * Some view types do not handle their aspect ratio but they already know it though.
     * In that case it makes sense not to calculate that info as it does not really belongs to the view types.
     * @return true to skip reading the aspect ratio from the db
     */
    protected boolean skipCheckingThumbnailAspectRatioInDb() {
        return false;
    }
}

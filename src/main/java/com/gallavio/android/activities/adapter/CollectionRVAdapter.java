/*
 * Feeds a RecyclerView with thumbnails of a Collection, loading the collection off the UI thread
 * and filling each cell's metadata and bitmaps on a pool of low-priority threads. Attaching to a
 * RecyclerView starts the first load, and until it completes the collection field stays null, so
 * the adapter reports no items. Each bind sets layout, listeners, selection and download mark on
 * the UI thread, then queues a BindTask that fills the view in the background. When a holder is
 * recycled, its task is pulled from the shared queue if still waiting, and a holder whose
 * identical task is still queued is not queued again.
 */
package com.gallavio.android.activities.adapter;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.android.activities.view.AndroidThumbnailViewRemoteBinder;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.CollectionItemsSelectionHandler;
import com.gallavio.client.collection.CollectionLoadObserver;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.MetadataId;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Recycler View Adapter for {@link Collection}s.
 */
public class CollectionRVAdapter extends RecyclerView.Adapter<CollectionRVAdapter.CollectionViewHolder> {

    private static final String TAG_LOG = CollectionRVAdapter.class.getSimpleName();

    private final Screen screen;
    /**
     * Collection handed in at construction; it is the one loaded, and it is copied into collection
     * only after a load finishes.
     */
    private Collection rawCollection;
    /**
     * Null until the first load completes; getItemCount, getItemId, getItemViewType and
     * getAspectRatio all check it, so an unloaded adapter shows nothing.
     */
    private Collection collection;
    private final ThumbnailsGridView.LayoutType layoutType;
    /**
     * Shared with the pool, so the recycler listener and onBindViewHolder can inspect and remove
     * tasks that have not started yet.
     */
    private final BlockingQueue<Runnable> bindQueue;
    private final Executor bindExecutor;
    /**
     * Number of columns; in Mosaic layout the RecyclerView width is divided by it to get each
     * cell's width.
     */
    private int mSpanCount;
    private RecyclerView mAssignedRecyclerView;
    private CollectionLoadObserver collectionLoadObserver;
    private CollectionItemsSelectionHandler collectionItemsSelectionHandler;

    public CollectionRVAdapter(Screen screen, ThumbnailsGridView.LayoutType layoutType, Collection collection, int spanCount) {
        this.screen = screen;
        this.rawCollection = collection;
        this.layoutType = layoutType;
        this.bindQueue = new LinkedBlockingQueue<>();
        // Six fixed threads share an unbounded queue, so execute() never blocks or rejects and no
        // extra threads are ever added. Threads run at minimum priority and end after a second
        // idle, so an adapter no longer shown leaves none behind. The queue is kept as a field so
        // pending tasks can be pulled out when a holder is recycled.
        ThreadPoolExecutor bindPool = new ThreadPoolExecutor(6, 6, 1, TimeUnit.SECONDS, bindQueue, new PriorityThreadFactory(Thread.MIN_PRIORITY));
        bindPool.allowCoreThreadTimeOut(true);
        this.bindExecutor = bindPool;
        mSpanCount = spanCount;
        // Item ids come from the collection's metadata ids, letting RecyclerView keep views
        // matched to items across notifyDataSetChanged.
        setHasStableIds(true);
    }

    //used builder pattern for optional stuff
    public CollectionRVAdapter withCollectionLoadObserver(CollectionLoadObserver collectionLoadObserver) {
        // Read when a load starts and ends, so it must be set before the adapter is attached for
        // onLoadStarted to be seen on the first load.
        this.collectionLoadObserver = collectionLoadObserver;
        return this;
    }

    public CollectionRVAdapter withCollectionItemsSelectionHandler(CollectionItemsSelectionHandler collectionItemsSelectionHandler) {
        this.collectionItemsSelectionHandler = collectionItemsSelectionHandler;
        return this;
    }

    /**
     * Only affects cells bound afterwards; nothing is re-laid out here.
     */
    public void setSpanCount(int spanCount) {
        mSpanCount = spanCount;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for its measured width, which fixViewLayoutParams needs in Mosaic layout.
        mAssignedRecyclerView = recyclerView;
        // Each attach starts a fresh load of the raw collection.
        loadCollection(rawCollection);
        recyclerView.setRecyclerListener(holder -> {
            if (holder instanceof CollectionViewHolder) {
                CollectionViewHolder collectionViewHolder = (CollectionViewHolder) holder;
                BindTask currentBindTask = collectionViewHolder.getBindTask();
                if (currentBindTask != null) {
                    // Removing the task only stops it if it has not been picked up by a pool
                    // thread; a task already running finishes.
                    bindQueue.remove(currentBindTask);
                }
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and load runs on a background thread, so
     * observers and notifyDataSetChanged are always called on the UI thread.
     */
    private void loadCollection(Collection rawCollection) {
        new AsyncTask<Object, Object, LoadCollectionResult>() {
            @Override
            protected void onPreExecute() {
                if (collectionLoadObserver != null) {
                    collectionLoadObserver.onLoadStarted();
                }
            }

            @Override
            protected LoadCollectionResult doInBackground(Object... params) {
                try {
                    return rawCollection.load();
                } catch (Exception ex) {
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Cannot load the collection", ex);
                    }
                    // A failed load is turned into an Error result, so onPostExecute still runs
                    // and the observer always gets onLoadCompleted.
                    return new LoadCollectionResult(LoadCollectionResult.Status.Error, "collection_load_error");
                }
            }

            @Override
            protected void onPostExecute(LoadCollectionResult result) {
                // The collection is published even on an Error result, so the view then shows
                // whatever the collection reports.
                collection = rawCollection;
                if (collectionLoadObserver != null) {
                    collectionLoadObserver.onLoadCompleted(result);
                }
                notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Same load as on attach but with no onLoadStarted call; it reloads the raw collection field.
     */
    public void reloadCollection() {
        new AsyncTask<Object, Object, LoadCollectionResult>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected LoadCollectionResult doInBackground(Object... params) {
                try {
                    return rawCollection.load();
                } catch (Exception ex) {
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, () -> "Cannot load the collection", ex);
                    }
                    return new LoadCollectionResult(LoadCollectionResult.Status.Error, "collection_load_error");
                }
            }

            @Override
            protected void onPostExecute(LoadCollectionResult result) {
                collection = rawCollection;
                if (collectionLoadObserver != null) {
                    collectionLoadObserver.onLoadCompleted(result);
                }
                notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the ViewType ordinal from getItemViewType, mapped back to a media type to
        // pick the plugin's factory.
        ThumbnailViewFactory thumbnailViewFactory = MediaTypePluginManager.createThumbnailViewFactoryProvider(screen)
                .getThumbnailViewFactoryForType(ViewTypes.getMediaType(viewType));

        AndroidThumbnailView androidThumbnailView = createThumbnailView(thumbnailViewFactory);
        final CollectionViewHolder collectionViewHolder = new CollectionViewHolder(androidThumbnailView);
        // Each holder gets its own updater bound to it, reused across every bind of that holder.
        collectionViewHolder.setCollectionDownloadMarkUpdater(new CollectionDownloadMarkUpdater(collectionViewHolder));
        return collectionViewHolder;
    }

    private AndroidThumbnailView createThumbnailView(ThumbnailViewFactory thumbnailViewFactory) {
        // Any layout type other than List or Mosaic gets a grid view; the factory's result must be
        // an AndroidThumbnailView or the cast fails.
        switch (this.layoutType) {
            case List:
                return (AndroidThumbnailView) thumbnailViewFactory.createListThumbnailView();
            case Mosaic:
                return (AndroidThumbnailView) thumbnailViewFactory.createMosaicThumbnailView();
            case Grid:
            default:
                return (AndroidThumbnailView) thumbnailViewFactory.createGridThumbnailView();
        }
    }

    @Override
    public void onBindViewHolder(final CollectionViewHolder viewHolder, int position) {
        AndroidThumbnailView thumbnailView = viewHolder.getThumbnailView();
        if (thumbnailView == null) {
            return;
        }

        // Token for this item's id; it is stored in the BindTask and compared on the next bind to
        // detect a repeat.
        final ThumbnailView.BindToken token = thumbnailView.getBindToken(getItemId(position));

        fixViewLayoutParams(viewHolder, position);

        // The listeners capture the position as of this bind.
        thumbnailView.setOnClickListener(() -> {
            if (collectionItemsSelectionHandler != null) {
                collectionItemsSelectionHandler.onItemClick(position, thumbnailView);
            }
        });

        thumbnailView.setOnLongClickListener(() -> {
            if (collectionItemsSelectionHandler != null) {
                collectionItemsSelectionHandler.onItemLongClick(position, thumbnailView);
            }
        });

        // With no selection handler, every item shows as unselected.
        boolean selected = collectionItemsSelectionHandler != null
                && collectionItemsSelectionHandler.isItemSelected(position);
        thumbnailView.setItemSelected(selected);

        // The metadata id is stored before the download mark update so the updater sees the item
        // now in this holder.
        viewHolder.setMetadataId(collection.getMetadataId(position));
        viewHolder.getCollectionDownloadMarkUpdater().update();

        // A rebind of the same position with the same token while its task is still queued is
        // skipped, so scrolling back and forth does not pile up duplicate work.
        if (viewHolder.getBindTask() != null) {
            if (viewHolder.getBindTask().position == position && viewHolder.getBindTask().bindToken == token
                    && bindQueue.contains(viewHolder.getBindTask())) {
                //is already binding this item
                return;
            }
        }

        // The task captures the current collection and position, so it works on what this bind saw
        // even if the adapter reloads meanwhile.
        BindTask bindTask = new BindTask(collection, token, thumbnailView, viewHolder.getCollectionDownloadMarkUpdater(), viewHolder.getItemViewType(), position);

        viewHolder.setBindTask(bindTask);

        // Never blocks or rejects because the queue is unbounded; the task may wait behind up to
        // six running tasks.
        bindExecutor.execute(bindTask);
    }

    private void fixViewLayoutParams(CollectionViewHolder viewHolder, int position) {
        // Only Mosaic cells are sized here; List and Grid keep the views' own layout params.
        if (layoutType.equals(ThumbnailsGridView.LayoutType.Mosaic)) {
            double aspectRatio = getAspectRatio(position);

            // Example: a RecyclerView 1080 pixels wide with 3 spans gives cells 360 wide; an
            // aspect ratio of 1.5 then gives a height of 240.
            int width = mAssignedRecyclerView.getMeasuredWidth() / mSpanCount;
            double height = width;

            // A ratio of zero or below, including the -1 returned before loading, leaves the cell
            // square.
            if (aspectRatio > 0) {
                height = width / aspectRatio;
            }

            viewHolder.itemView.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(width, (int) height));
        }
    }

    private double getAspectRatio(int position) {
        if (collection != null) {
            return collection.getItemAspectRatio(position);
        }
        return -1d;
    }

    @Override
    public int getItemCount() {
        // Zero before the first load finishes, which keeps RecyclerView from binding against a
        // null collection.
        if (collection != null) {
            return collection.getItemsCount();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        if (collection != null) {
            // The metadata's collection id serves as the stable id.
            return collection.getMetadataId(position).getCollectionId();
        }
        //should never get here
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (collection != null) {
            // The ViewType ordinal is the view type, so each ViewType gets its own pool of
            // holders.
            return collection.getItemViewType(position).ordinal();
        }
        //should never get here
        return super.getItemViewType(position);
    }

    /**
     * Holds the per-item state a bind needs: the thumbnail view, the latest BindTask, the bound
     * item's metadata id and its download mark updater.
     */
    public static class CollectionViewHolder extends RecyclerView.ViewHolder {
        final AndroidThumbnailView thumbnailView;
        /**
         * Last task queued for this holder; compared on rebind and removed from the queue on
         * recycle.
         */
        BindTask bindTask;
        MetadataId metadataId;
        CollectionDownloadMarkUpdater collectionDownloadMarkUpdater;

        public CollectionViewHolder(AndroidThumbnailView thumbnailView) {
            super((View) thumbnailView);
            this.thumbnailView = thumbnailView;
        }

        public BindTask getBindTask() {
            return bindTask;
        }

        public void setBindTask(BindTask bindTask) {
            this.bindTask = bindTask;
        }

        public AndroidThumbnailView getThumbnailView() {
            return thumbnailView;
        }

        public MetadataId getMetadataId() {
            return metadataId;
        }

        public void setMetadataId(MetadataId metadataId) {
            this.metadataId = metadataId;
        }

        public CollectionDownloadMarkUpdater getCollectionDownloadMarkUpdater() {
            return collectionDownloadMarkUpdater;
        }

        public void setCollectionDownloadMarkUpdater(CollectionDownloadMarkUpdater collectionDownloadMarkUpdater) {
            this.collectionDownloadMarkUpdater = collectionDownloadMarkUpdater;
        }
    }

    /**
     * Background work for one cell, holding everything it needs so it does not read the adapter's
     * changing fields.
     */
    private static class BindTask implements Runnable {

        final Collection collection;
        final AndroidThumbnailView thumbnailView;
        final CollectionDownloadMarkUpdater downloadMarkUpdater;
        final ThumbnailView.BindToken bindToken;
        final int position;
        final int viewType;

        public BindTask(Collection collection, ThumbnailView.BindToken bindToken, AndroidThumbnailView thumbnailView, CollectionDownloadMarkUpdater downloadMarkUpdater, int viewType, int position) {
            this.collection = collection;
            this.thumbnailView = thumbnailView;
            this.downloadMarkUpdater = downloadMarkUpdater;
            this.bindToken = bindToken;
            this.viewType = viewType;
            this.position = position;
        }

        @Override
        public void run() {

            // Only FILE and AUDIO items get a metadata item bound.
            if (thumbnailViewNeedsMetadata(viewType)) {
                AndroidThumbnailViewRemoteBinder.bindMetadataItem(thumbnailView, bindToken, collection.getMetadataItem(position));
                // Refresh the download mark again once the metadata item is bound
                downloadMarkUpdater.update();
            }
            // Bitmaps are bound only when the item's media type plugin supports thumbnails,
            // passing both the small and big thumbnail URLs.
            if (thumbnailViewNeedsBitmap(viewType)) {
                AndroidThumbnailViewRemoteBinder.bindBitmaps(thumbnailView, bindToken,
                        collection.getSmallThumbnailUrl(position),
                        collection.getBigThumbnailUrl(position));
            }
        }

        private boolean thumbnailViewNeedsMetadata(int viewType) {
            return (ViewTypes.ViewType.FILE.ordinal() == viewType) || (ViewTypes.ViewType.AUDIO.ordinal() == viewType);
        }

        private boolean thumbnailViewNeedsBitmap(int viewType) {
            return MediaTypePluginManager.getMediaTypePlugin(ViewTypes.getMediaType(viewType)).supportsThumbnailAndPreview();
        }
    }

    /**
     * Gives pool threads a fixed priority; the adapter uses the minimum.
     */
    private static class PriorityThreadFactory implements ThreadFactory {
        private final int mPriority;

        public PriorityThreadFactory(int priority) {
            mPriority = priority;
        }

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(mPriority);
            return thread;
        }
    }
}

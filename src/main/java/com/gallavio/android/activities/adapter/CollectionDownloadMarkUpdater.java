package com.gallavio.android.activities.adapter;

import android.os.Handler;
import android.os.Looper;

import com.gallavio.client.collection.MetadataId;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.ui.view.ThumbnailView;

/**
 * Shows on a collection thumbnail whether its item is scheduled for download or downloading
 * (DownloadMonitor). The holder's current metadata id is read at each update, so a recycled
 * holder shows the mark of the item it now holds.
 */
public class CollectionDownloadMarkUpdater {

    private final CollectionRVAdapter.CollectionViewHolder viewHolder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CollectionDownloadMarkUpdater(CollectionRVAdapter.CollectionViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    /**
     * May be called from any thread; the mark is changed on the UI thread.
     */
    public void update() {
        ThumbnailView.DownloadMarkStatus status = getStatus(viewHolder.getMetadataId());
        mainHandler.post(() -> viewHolder.getThumbnailView().updateDownloadMarkStatus(status));
    }

    private ThumbnailView.DownloadMarkStatus getStatus(MetadataId metadataId) {
        DownloadMonitor downloadMonitor = DownloadMonitor.getInstance();
        if (metadataId == null) {
            return ThumbnailView.DownloadMarkStatus.NONE;
        }
        if (downloadMonitor.isDownloadRunning(metadataId)) {
            return ThumbnailView.DownloadMarkStatus.DOWNLOADING;
        }
        if (downloadMonitor.isDownloadScheduled(metadataId)) {
            return ThumbnailView.DownloadMarkStatus.SCHEDULED_FOR_DOWNLOAD;
        }
        return ThumbnailView.DownloadMarkStatus.NONE;
    }
}

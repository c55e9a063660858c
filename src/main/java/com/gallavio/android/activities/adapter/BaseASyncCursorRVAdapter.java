/*
 * A single static thread, shared by every instance, runs the bind tasks one after another in
 * submission order. bindDrawableAsync starts a task only when the holder's thumbnail is a
 * MediaBaseThumbnailView that returns one. It records that task on the holder so later code can
 * reach it.
 */
package com.gallavio.android.activities.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.ui.view.ThumbnailView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A cursor adapter of media thumbnails whose borders and bus listeners are bound off the UI
 * thread, through the BindDrawableTask of each thumbnail.
 */
public abstract class BaseASyncCursorRVAdapter extends CursorRVAdapter<BaseASyncCursorRVAdapter.MediaThumbnailViewHolder> {

    /**
     * One thread for the whole process, so tasks from all adapters queue behind each other.
     * Nothing here shuts it down.
     */
    private static final ExecutorService BIND_EXECUTOR = Executors.newSingleThreadExecutor();

    public BaseASyncCursorRVAdapter(Cursor cursor) {
        super(cursor);
    }

    /**
     * Runs the asynchronous binding of the holder's thumbnail, if the thumbnail offers one.
     */
    protected void bindDrawableAsync(MediaThumbnailViewHolder holder) {
        ThumbnailView thumbnailView = holder.getThumbnailView();
        if (!(thumbnailView instanceof MediaBaseThumbnailView)) {
            return;
        }
        MediaThumbnailView.BindDrawableTask task = ((MediaBaseThumbnailView) thumbnailView).bindDrawableAsync(holder);
        // A null task means there is nothing to bind asynchronously, and the holder's previous
        // task reference then stays as it was.
        if (task != null) {
            holder.setBindDrawableTask(task);
            BIND_EXECUTOR.execute(task);
        }
    }

    public static class MediaThumbnailViewHolder extends RecyclerView.ViewHolder {

        private final ThumbnailView thumbnailView;
        private MediaThumbnailView.BindDrawableTask bindDrawableTask;

        public MediaThumbnailViewHolder(ThumbnailView thumbnailView) {
            // The holder's item view is the platform view that the thumbnail wraps. The cast fails
            // if getThumbnailView does not return a View.
            super((View) thumbnailView.getThumbnailView());
            this.thumbnailView = thumbnailView;
        }

        public ThumbnailView getThumbnailView() {
            return thumbnailView;
        }

        public MediaThumbnailView.BindDrawableTask getBindDrawableTask() {
            return bindDrawableTask;
        }

        public void setBindDrawableTask(MediaThumbnailView.BindDrawableTask bindDrawableTask) {
            this.bindDrawableTask = bindDrawableTask;
        }
    }
}

/*
 * Shows zero, one or two transfer rows, for upload and download, in a RecyclerView that merges
 * adapters through MultipleRVAdapterWrapper. A TransferViewAdapterModel seeded with the pending
 * download and upload counts publishes statuses. Each status is stored on the main thread and the
 * data set is redrawn, and both the item count and the view types are derived from that status
 * alone. Each holder binds its view once, and those subscriptions join the adapter's composite,
 * which is disposed when the adapter detaches from its RecyclerView.
 */
package com.gallavio.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.gallavio.android.activities.adapter.MultipleRVAdapterWrapper;
import com.gallavio.android.widget.transfer.DownloadTransferView;
import com.gallavio.android.widget.transfer.TransferView;
import com.gallavio.android.widget.transfer.UploadTransferView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.transfer.ITransferView;
import com.gallavio.client.ui.transfer.adapter.TransferViewAdapterModel;
import com.gallavio.client.ui.transfer.adapter.TransferViewAdapterStatus;
import com.gallavio.util.RXUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public class TransferViewAdapter extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter {

    public static final int VIEW_TYPE_DOWNLOAD = 11111111;
    public static final int VIEW_TYPE_UPLOAD = 22222222;
    private static final String VIEW_TYPE_STRING_DOWNLOAD = "transfer_viewType_download";
    private static final String VIEW_TYPE_STRING_UPLOAD = "transfer_viewType_upload";

    /**
     * This is an instance map filled in the constructor with the two keys, so its size, and with
     * it getViewTypeCount, is 2.
     */
    private final Map<String, Integer> VIEW_TYPE_MAP = new HashMap<>();
    private final Screen screen;
    private final Configuration configuration;

    /**
     * Starts as Idle, so no rows are shown until the model emits.
     */
    private TransferViewAdapterStatus status = TransferViewAdapterStatus.Idle;

    private final CompositeDisposable disposable = new CompositeDisposable();

    public TransferViewAdapter(final Screen screen, Context context, final Configuration configuration) {
        this.screen = screen;
        this.configuration = configuration;
        VIEW_TYPE_MAP.put(VIEW_TYPE_STRING_DOWNLOAD, VIEW_TYPE_DOWNLOAD);
        VIEW_TYPE_MAP.put(VIEW_TYPE_STRING_UPLOAD, VIEW_TYPE_UPLOAD);
        setHasStableIds(true);
        TransferViewAdapterModel model = new TransferViewAdapterModel();
        // The pending counts are read once here and handed to the model before its states are
        // subscribed to.
        model.setPendingDownloadCount(PendingDownloadRepository.getInstance(context).getCount());
        model.setPendingUploadsCount(PendingUploadRepository.getInstance(context).getCount());
        // Keeping the subscription in the composite ends it when the adapter detaches; errors go
        // to RXUtils.LOG_ERROR.
        disposable.add(
                model.states()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::render, RXUtils.LOG_ERROR)
        );
    }

    private void render(TransferViewAdapterStatus status) {
        // The whole data set is redrawn because a status change can add, remove or swap rows; for
        // example, going from Upload to UploadAndDownload turns one row into two.
        this.status = status;
        notifyDataSetChanged();
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(VIEW_TYPE_MAP);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_MAP.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        // Each view type gets its own transfer view built in code from the screen and
        // configuration; any other type returns null.
        switch (i) {
            case VIEW_TYPE_DOWNLOAD:
                return new TransferViewHolder(new DownloadTransferView(viewGroup.getContext(), screen, configuration));
            case VIEW_TYPE_UPLOAD:
                return new TransferViewHolder(new UploadTransferView(viewGroup.getContext(), screen, configuration));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        TransferViewHolder holder = (TransferViewHolder) viewHolder;
        // A holder binds its view only once, so later binds, including those after a status
        // change, leave its first subscription in place.
        if (holder.isBound()) return;
        try {
            //noinspection unchecked
            Disposable tmp = ((ITransferView) holder.itemView).bind();
            if (disposable != null) {
                disposable.add(tmp);
            }
        } finally {
            holder.setBound(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: in UploadAndDownload, position 0 is the upload row and position 1 the download
        // row; Idle breaks out of the switch and falls through to INVALID_ID.
        switch (status) {
            case Idle:
                break;
            case Upload:
                return VIEW_TYPE_UPLOAD;
            case Download:
                return VIEW_TYPE_DOWNLOAD;
            case UploadAndDownload:
                return position == 0 ? VIEW_TYPE_UPLOAD : VIEW_TYPE_DOWNLOAD;
        }
        return INVALID_ID;
    }

    @Override
    public int getItemCount() {
        // The row count mirrors getItemViewType: Idle 0, Upload or Download 1, UploadAndDownload
        // 2.
        switch (status) {
            case Idle:
                return 0;
            case Upload:
            case Download:
                return 1;
            case UploadAndDownload:
                return 2;
        }
        return 0;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Disposing clears the model subscription and every view subscription together; a disposed
        // CompositeDisposable immediately disposes anything added afterwards.
        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * An inner, non-static class; the flag records whether the wrapped TransferView has been
     * bound, and this adapter only ever sets it to true.
     */
    public class TransferViewHolder extends RecyclerView.ViewHolder {

        boolean bound = false;

        public TransferViewHolder(final TransferView itemView) {
            super(itemView);
        }

        public boolean isBound() {
            return bound;
        }

        public void setBound(boolean bound) {
            this.bound = bound;
        }
    }

}

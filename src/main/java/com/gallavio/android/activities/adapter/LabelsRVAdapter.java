package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.PublicActionMenuPresenter;

import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.ui.LabelRemoteBitmapsProvider;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.sapi.models.label.Boundary;
import com.gallavio.sapi.models.label.Point;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.Size;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Cursor adapter of the labels of a source (rows of the labels table). Each label gets a cover
 * thumbnail, bound off the UI thread by a BindLocalTask, and a row menu built by
 * LabelsMenuProvider. Selection (merge of labels) is kept by label id.
 */
public abstract class LabelsRVAdapter<VH extends LabelViewHolder> extends CursorRVAdapter<VH> {

    private static final String TAG_LOG = LabelsRVAdapter.class.getSimpleName();

    /**
     * Row menus show this many items as icons, the rest go to the overflow.
     */
    private static final int DEFAULT_SHOWN_ICONS = 1;

    private static final LinkedBlockingQueue<Runnable> BIND_QUEUE = new LinkedBlockingQueue<>();
    private static final ThreadPoolExecutor BIND_EXECUTOR =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, BIND_QUEUE);

    protected final SourcePlugin sourcePlugin;
    protected final Screen containerScreen;
    protected final LabelsViewController labelsViewController;

    /**
     * The last task started for each cover view. Only touched on the UI thread (binding).
     */
    private final Map<ThumbnailView, BindLocalTask> bindTasks = new WeakHashMap<>();

    public LabelsRVAdapter(SourcePlugin sourcePlugin, Screen containerScreen,
                           LabelsViewController labelsViewController) {
        super(null);
        this.sourcePlugin = sourcePlugin;
        this.containerScreen = containerScreen;
        this.labelsViewController = labelsViewController;
    }

    public LabelsViewController getLabelsViewController() {
        return labelsViewController;
    }

    /**
     * Rows read the label from the current row of mCursor: the cursor is moved to the bound
     * position first.
     */
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        if (!isCursorOperable() || !mCursor.moveToPosition(position)) {
            Log.error(TAG_LOG, "Cannot move labels cursor to position " + position);
            return;
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * A task still waiting or running for the same cover view is dropped, so a recycled row never
     * shows the cover of the label it held before.
     */
    protected void abortExistingAndExecuteThisTask(BindLocalTask task) {
        BindLocalTask existing = bindTasks.put(task.coverView, task);
        if (existing != null) {
            existing.abort();
            BIND_QUEUE.remove(existing);
        }
        BIND_EXECUTOR.execute(task);
    }

    /**
     * The row menu of the label: its items depend on the label's origin and type (see
     * LabelsMenuProvider), and selecting one runs the action on the labels controller.
     */
    protected void setupLabelRowMenu(Label item, LabelViewHolder holder, boolean isLabelSharingAvailable) {
        LabelsMenuProvider menuProvider = new LabelsMenuProvider(getStyledContext(), item,
                labelsViewController, isLabelSharingAvailable);
        PublicActionMenuPresenter presenter = menuProvider.inflateLabelRowMenu(item.getLabelType(), getShownIcons());
        holder.menuView.setPresenter(presenter);
        presenter.updateMenuView(true);
    }

    /**
     * The task that binds the cover of a label whose cover item is not on the device. Null when
     * this adapter does not fetch covers from the server.
     */
    protected Runnable getNewBindRemoteLabelCoverTask(Label item, ThumbnailView coverView, ThumbnailView.BindToken token) {
        return null;
    }

    protected Context getStyledContext() {
        return (Context) containerScreen;
    }

    protected int getShownIcons() {
        return DEFAULT_SHOWN_ICONS;
    }

    /**
     * Binds the cover item of a label (Label.getCoverItemTuple) to the cover view: its metadata,
     * the crop boundary of the cover and its local thumbnail (downloaded if needed). A label
     * without a cover on the device shows the placeholder.
     */
    public class BindLocalTask implements Runnable {

        protected final ThumbnailView coverView;
        protected final Label label;
        protected final ThumbnailView.BindToken token;
        protected final int position;
        private volatile boolean aborted = false;

        public BindLocalTask(ThumbnailView coverView, Label label, ThumbnailView.BindToken token, int position) {
            this.coverView = coverView;
            this.label = label;
            this.token = token;
            this.position = position;
        }

        void abort() {
            aborted = true;
        }

        protected boolean isCancelled() {
            return aborted || (token != null && !token.isValid());
        }

        @Override
        public void run() {
            if (isCancelled()) {
                return;
            }
            try {
                Tuple coverItem = label.getCoverItemTuple(sourcePlugin);
                if (isCancelled()) {
                    return;
                }
                if (coverItem != null) {
                    bindCover(coverItem);
                } else {
                    bindMissingCover();
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot bind the cover of label " + label.getId(), e);
            }
        }

        protected void bindCover(Tuple coverItem) {
            coverView.setItemMetadata(coverItem, sourcePlugin);
            bindCoverBoundary();
            Size size = new Size(coverView.getThumbWidth(), coverView.getThumbHeight());
            new ThumbnailsProvider(sourcePlugin, Controller.getInstance())
                    .getThumbnailsAsync(coverItem, sourcePlugin, size)
                    .subscribe(info -> coverView.setThumbnailPath(getBestPath(info), token), RXUtils.LOG_ERROR);
        }

        protected void bindMissingCover() {
            coverView.setThumbnailPath(null, token);
        }

        /**
         * Cover views are recycled: a label without a boundary gets the whole picture back.
         */
        private void bindCoverBoundary() {
            Boundary boundary = label.getCover() != null ? label.getCover().getBoundary() : null;
            if (boundary != null && boundary.getUpperleft() != null && boundary.getLowerright() != null) {
                coverView.setCenterBoundary(boundary.getUpperleft(), boundary.getLowerright());
            } else {
                coverView.setCenterBoundary(new Point(0d, 0d), new Point(100d, 100d));
            }
        }

        /**
         * The thumbnail when it fills the view, else the preview when there is one.
         */
        private String getBestPath(ThumbnailsProvider.ThumbnailInfo info) {
            if (info.thumbnailPath != null
                    && (info.previewPath == null || coverView.isThumbnailBigEnough(info.thumbnailPath))) {
                return info.thumbnailPath;
            }
            return info.previewPath;
        }
    }

    /**
     * Cover of an album: when its cover item is not on the device (an album shared with the user,
     * or items not synced yet) the cover is fetched from the server.
     */
    public class AlbumBindLocalTask extends BindLocalTask {

        public AlbumBindLocalTask(ThumbnailView coverView, Label label, ThumbnailView.BindToken token, int position) {
            super(coverView, label, token, position);
        }

        @Override
        protected void bindMissingCover() {
            Runnable remoteTask = label.getCoverId() > 0
                    ? getNewBindRemoteLabelCoverTask(label, coverView, token) : null;
            if (remoteTask != null) {
                remoteTask.run();
            } else {
                super.bindMissingCover();
            }
        }
    }

    /**
     * Downloads the cover of the label from the server (LabelRemoteBitmapsProvider, with its
     * offline cache) and sets it to the cover view; the placeholder when there is none.
     */
    public class BindRemoteLabelCoverForRemoteItem implements Runnable {

        private final Label label;
        private final AndroidThumbnailView coverView;
        private final ThumbnailView.BindToken token;

        public BindRemoteLabelCoverForRemoteItem(Label label, AndroidThumbnailView coverView, ThumbnailView.BindToken token) {
            this.label = label;
            this.coverView = coverView;
            this.token = token;
        }

        @Override
        public void run() {
            if (token != null && !token.isValid()) {
                return;
            }
            Bitmap cover = new LabelRemoteBitmapsProvider(LabelSapiManager.createNew())
                    .getCoverBitmap(label.getCoverId(), label.getGuid());
            if (cover != null) {
                coverView.setThumbnailBitmap(cover, token);
            } else {
                coverView.setThumbnailPath(null, token);
            }
        }
    }
}

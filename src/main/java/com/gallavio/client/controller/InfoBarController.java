/*
 * Feeds an open-item info bar with the item's state and transfer progress. attachToItem computes
 * the state through OpenItemStateHandler and, for an uploading or saving item, subscribes to that
 * item's progress events and passes each one on as progress on the main thread. The listener
 * registered with setInfoScreen receives every update under infoBarLock, and updates that arrive
 * while it is null are dropped. Subscriptions collect in one CompositeDisposable that onDestroy
 * disposes.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.engine.ProgressListener;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.UploadsMonitor;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.OpenItemScreen.OpenItemState;
import com.gallavio.client.ui.OpenItemStateHandler;
import com.gallavio.client.ui.transfer.TransferEvent;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * This class handle the openItemState and item transfer notifications that are shown in the InfoBar view.
 */
public class InfoBarController implements ProgressListener {

    private static final String TAG_LOG = InfoBarController.class.getSimpleName();

    private RefreshablePlugin refreshablePlugin;

    public interface InfoBarControllerListener {
        void setOpenItemState(OpenItemScreen.OpenItemState openItemState);

        void setOpenItemProgressBarVisible(boolean visible);

        void setOpenItemProgress(Progress progress);
    }

    /**
     * Guards reads and writes of screen, so swapping the listener cannot overlap an update in
     * progress.
     */
    private final Object infoBarLock = new Object();
    private InfoBarControllerListener screen;
    private Controller controller;
    /**
     * Holds every progress subscription made by attachToItem. Once it is disposed, RxJava disposes
     * any subscription added later right away.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    public InfoBarController(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.controller = controller;
    }

    public void setInfoScreen(InfoBarControllerListener screen) {
        synchronized (infoBarLock) {
            this.screen = screen;
        }
    }

    /**
     * From ProgressListener interface
     */
    @Override
    synchronized public void notifyProgress(Progress progress) {
        // notifyProgress is synchronized on this object, a different monitor from infoBarLock; the
        // progress then reaches the listener under infoBarLock.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Progress notified: " + progress);
        }
        setOpenItemProgress(progress);
    }

    /**
     * Calculates what has to be shown in the infoBar
     *
     * @param metadata
     */
    public void attachToItem(Tuple metadata) {
        // Only UPLOADING and SAVING start a progress subscription, and every state, including
        // those two, is then pushed to the listener. Each call adds a subscription without
        // removing earlier ones.
        OpenItemState openItemState = new OpenItemStateHandler(controller, refreshablePlugin).computeOpenItemState(metadata);
        if (OpenItemState.UPLOADING.equals(openItemState)) {
            attachToUploadingItem(metadata);
        } else if (OpenItemState.SAVING.equals(openItemState)) {
            attachToDownloadingItem(metadata);
        }
        setOpenItemState(openItemState);
    }

    private void attachToUploadingItem(Tuple metadata) {
        // The tuple key must be a Long item id, or this cast throws.
        Long id = (Long) metadata.getKey();
        ItemInfo itemInfo = ItemInfo.from(id, refreshablePlugin);
        // Keeps only PROGRESS events for this item and delivers them on the main thread. A stream
        // error is logged and ends the subscription.
        disposable.add(UploadsMonitor.getInstance()
                .getUploadEventsFor(itemInfo)
                .filter(e -> e.type == TransferEvent.Type.PROGRESS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        uploadEvent -> notifyProgress(uploadEvent.progress),
                        throwable -> Log.error(TAG_LOG, "Something went wrong during upload monitoring", throwable)
                )
        );
    }

    private void attachToDownloadingItem(Tuple metadata) {
        Long id = (Long) metadata.getKey();
        ItemInfo itemInfo = ItemInfo.from(id, refreshablePlugin);
        disposable.add(DownloadMonitor.getInstance()
                .getDownloadEventsFor(itemInfo)
                .filter(e -> e.type == TransferEvent.Type.PROGRESS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        downloadEvent -> notifyProgress(downloadEvent.progress),
                        throwable -> Log.error(TAG_LOG, "Something went wrong during download monitoring", throwable)
                )
        );
    }

    public void setProgressBarVisible(boolean visible) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setOpenItemProgressBarVisible(visible);
            }
        }
    }

    private void setOpenItemProgress(Progress progress) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setOpenItemProgress(progress);
            }
        }
    }

    /**
     * A non-null tuple rejected by the metadata check is ignored, while a null tuple still updates
     * the bar. The state resets to default only when showInfo is true, but the progress bar is
     * hidden either way.
     */
    public void onDownloadSuccess(boolean showInfo, Tuple itemTuple) {
        if (itemTuple != null && !MediaMetadataUtils.isOneMediaHubItem(itemTuple)) {
            return;
        }
        if (showInfo) {
            setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
        }
        setProgressBarVisible(false);
    }

    public void onDestroy() {
        // Disposing cancels every transfer subscription that attachToItem made.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * After a failed download the item is shown as remote; a failed upload, below, returns to the
     * default state just as a successful one does.
     */
    public void onDownloadError() {
        setOpenItemState(OpenItemState.REMOTE_ITEM);
    }

    public void onUploadSuccess() {
        setOpenItemState(OpenItemState.DEFAULT_STATE);
    }

    public void onUploadError() {
        setOpenItemState(OpenItemState.DEFAULT_STATE);
    }

    public void setOpenItemState(OpenItemState openItemState) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setOpenItemState(openItemState);
            }
        }
    }
}

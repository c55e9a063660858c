/*
 * Runs one item upload and maps its outcome to a TransferResult. execute first checks the item's
 * stored upload status and the free cloud space. It then subscribes to the interrupt Maybe,
 * reports the start and runs the inherited upload. Completion is reported and the interrupt
 * subscription released whether or not the run throws. Progress callbacks are forwarded to
 * UploadsMonitor while the upload runs, and the final result is decided by reading the item's
 * status again afterwards.
 */
package com.gallavio.client.transfer.upload;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.SingleTransfer;
import com.gallavio.client.transfer.TransferResult;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;

import io.reactivex.Maybe;
import io.reactivex.disposables.Disposable;

public class SingleUpload extends ItemUploadTask implements SingleTransfer {
    private final RefreshablePlugin refreshablePlugin;

    private final Maybe<Boolean> interrupt;

    /**
     * Written by the interrupt subscription, possibly on another thread, and read by execute after
     * the run; volatile makes that write visible there.
     */
    private volatile boolean interrupted = false;

    public SingleUpload(Long itemId, RefreshablePlugin refreshablePlugin, Controller controller, Maybe<Boolean> interrupt) {
        super(itemId, refreshablePlugin.getMetadataTable(), refreshablePlugin.getExcludedMetadataTable(), controller);
        this.refreshablePlugin = refreshablePlugin;
        this.interrupt = interrupt;
        this.setSyncSource(refreshablePlugin.getSyncSource());
    }

    /**
     * Looks the plugin up by id through the controller's plugin manager, then delegates to the
     * main constructor.
     */
    public SingleUpload(Long itemId, int refreshableId, Controller controller, Maybe<Boolean> interrupt) {
        this(itemId, controller.getRefreshablePluginManager().getRefreshablePlugin(refreshableId), controller, interrupt);
    }

    @Override
    public TransferResult execute() {
        if (!itemRequiresUpload())
            return TransferResult.NOT_REQUIRED;

        if (!fitsInTheCloud())
            return TransferResult.STORAGE_FULL;

        // Subscribed before the try so that doFinally always has a Disposable to release; any
        // emitted value, true or false, triggers interrupt.
        Disposable interruptDisposable = interrupt.subscribe(this::interrupt);
        try {
            doStarted();

            super.run(); //Do execute!

        } finally {
            // Runs even when run throws, so the monitor sees an END after every START and a late
            // interrupt can no longer cancel; if run throws, the exception propagates and nothing
            // below runs.
            doFinally(interruptDisposable);
        }

        // Checked before the outcome checks, so validation is also scheduled for interrupted or
        // failed uploads whenever the item is still not validated.
        if (requiresContentValidation()) {
            PlatformFactory.createContentValidationScheduler().scheduleDelayed(refreshablePlugin.getId());
        }

        //Let's check what actually happened:
        if (this.interrupted)
            return TransferResult.INTERRUPTED;

        // The stored status is read again after the run; if the item no longer needs an upload,
        // the run counts as a success.
        if (!itemRequiresUpload())
            return TransferResult.SUCCESS;

        //If the content was rejected because of a full cloud, let's manage it correctly:
        if (lastErrorCode == ERROR_CODE_STORAGE_FULL)
            return TransferResult.STORAGE_FULL;

        //Otherwise something else happened:
        return TransferResult.FAILED;
    }

    @Override
    public void queryProgress(long bytes) {
        super.queryProgress(bytes);
        UploadsMonitor.getInstance().uploadProgress(
                ItemInfo.from(this.getItemId(), refreshablePlugin),
                new Progress(bytes, this.targetSize));
    }

    private void doStarted() {
        UploadsMonitor.getInstance().uploadStarted(ItemInfo.from(this.getItemId(), refreshablePlugin));
        onTaskStarted();
    }

    private void doFinally(Disposable interruptDisposable) {
        UploadsMonitor.getInstance().uploadCompleted(ItemInfo.from(this.getItemId(), refreshablePlugin));
        onTaskCompleted();
        interruptDisposable.dispose();
    }

    private void interrupt(boolean _unused_) {
        this.interrupted = true;
        this.cancel();
    }

    private boolean requiresContentValidation() {
        return MediaMetadataUtils.isNotYetValidated(this.getItem());
    }

    /**
     * Returns false for a missing item. A missing upload_content_status counts as completely
     * uploaded and a missing dirty_content counts as 0. So a completely uploaded item with
     * dirty_content 1 still needs an upload, while one with neither field does not.
     */
    private boolean itemRequiresUpload() {
        Tuple item = this.getItem();
        if (item == null)
            return false;
        Long uploadContentStatus = item.getLongFieldOrDefault(item.getColIndexOrThrow("upload_content_status"),
                MediaMetadata.ITEM_COMPLETELY_UPLOADED);
        boolean uploadedOrAlreadyExist = uploadContentStatus == MediaMetadata.ITEM_COMPLETELY_UPLOADED || uploadContentStatus == MediaMetadata.ITEM_NOT_YET_VALIDATED || uploadContentStatus == MediaMetadata.ITEM_ASYNC_UPLOAD_IN_PROGRESS;

        Long dirtyContent = item.getLongFieldOrDefault(item.getColIndexOrThrow("dirty_content"), 0L);
        boolean isDirtyContent = dirtyContent == 1;

        return !uploadedOrAlreadyExist || isDirtyContent;
    }

    private boolean fitsInTheCloud() {
        // The size comes from the item and the inherited metadata table and is checked by the
        // superclass overload.
        return this.fitsInTheCloud(MediaMetadataUtils.fixAndGetItemSize(this.getItem(), metadata));
    }
}

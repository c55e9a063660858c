/*
 * Runs one item download into the gallery as a blocking transfer and turns the result into a
 * TransferResult. execute first reads the item's metadata tuple and returns early if the item is
 * already local and clean. Otherwise it listens to the interrupt Maybe for the length of the run
 * and reports start and end to DownloadMonitor around the inherited run. Afterwards it reads the
 * tuple again to decide between success and failure. The interrupted flag is set by the
 * subscription callback and read by execute after the run.
 */
package com.gallavio.client.transfer.download;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.SingleTransfer;
import com.gallavio.client.transfer.TransferResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import io.reactivex.Maybe;
import io.reactivex.disposables.Disposable;

public class SingleDownload extends ItemDownloadToGalleryTask implements SingleTransfer {

    /**
     * Written by the interrupt subscription, possibly on another thread, and read after run
     * returns, so volatile makes the write visible; nothing resets it to false.
     */
    private volatile boolean interrupted = false;

    private final RefreshablePlugin refreshablePlugin;
    private final Maybe<Boolean> interrupt;

    public SingleDownload(Long size, String id, String name, String type,
            String uid, Table itemsTable, RefreshablePlugin refreshablePlugin,
            Controller controller, Maybe<Boolean> interrupt) {
        super(id, name, size, type, uid, itemsTable, refreshablePlugin, null);

        this.refreshablePlugin = refreshablePlugin;
        this.interrupt = interrupt;

        setSyncSource(refreshablePlugin.getSyncSource());
    }

    @Override
    public TransferResult execute() {
        // Checked before subscribing, so an item that needs nothing returns NOT_REQUIRED with no
        // monitor start or end events and no interrupt subscription.
        if (!itemRequiresDownload()) {
            return TransferResult.NOT_REQUIRED;
        }

        // Disposed in doFinally, so an emission after this run no longer calls interrupt.
        Disposable disposable = interrupt.subscribe(this::interrupt);
        try {
            doStarted();
            super.run();
        } finally {
            // The finally block reports downloadEnd and onTaskCompleted and disposes the
            // subscription even if run throws.
            doFinally(disposable);
        }

        // Interruption takes precedence, so a cancelled run reports INTERRUPTED even if the item
        // finished downloading first.
        if (interrupted) {
            return TransferResult.INTERRUPTED;
        }

        // Success is judged from fresh metadata rather than from run itself. If the tuple is now
        // missing, itemRequiresDownload returns false, which also yields SUCCESS.
        if (!itemRequiresDownload()) {
            return TransferResult.SUCCESS;
        } else if (lastErrorCode == ERROR_CODE_DEVICE_FULL) {
            // Error code that signals a full storage
            return TransferResult.STORAGE_FULL;
        } else {
            return TransferResult.FAILED;
        }
    }

    @Override
    public void downloadProgress(long totalRead) {
        // Pairs the bytes read so far with the inherited targetSize, for example 512 read of 2048
        // total.
        Progress progress = new Progress(totalRead, targetSize);
        DownloadMonitor.getInstance().downloadProgress(getItemId(), refreshablePlugin, progress);
    }

    private void doStarted() {
        DownloadMonitor.getInstance().downloadStart(getItemId(), refreshablePlugin);
        onTaskStarted();
    }

    private void doFinally(Disposable disposable) {
        DownloadMonitor.getInstance().downloadEnd(getItemId(), refreshablePlugin);
        onTaskCompleted();
        disposable.dispose();
    }

    private void interrupt(boolean interrupted) {
        this.interrupted = true;
        this.cancel();
    }

    /**
     * A remote item gives true; a local item with item_remote_dirty 1 gives true; a local item
     * with 0 or no value gives false; a missing tuple gives false.
     */
    private boolean itemRequiresDownload() {
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(id, metadata);
        if (tuple != null) {
            final boolean isLocalItem = MediaMetadataUtils.isLocalItem(tuple);
            final boolean isDirty = tuple.getLongFieldOrDefault(tuple.getColIndexOrThrow("item_remote_dirty"), 0L) == 1;
            return !isLocalItem || isDirty;
        } else {
            return false;
        }
    }
}

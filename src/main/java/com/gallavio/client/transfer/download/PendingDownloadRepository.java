/*
 * Wraps the pending-download DAO behind the transfer-queue interface and forwards each call to it.
 * The DAO's Flowable streams are turned into Observables for callers. getInstance creates one
 * process-wide instance on first use, so every caller reads and writes the same queue. Callers can
 * pick the next download in three ways, clear failed or device-full marks, count entries, and
 * watch a summary that is rebuilt each time the list stream emits.
 */
package com.gallavio.client.transfer.download;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.transfer.PendingTransferRepository;
import com.gallavio.client.ui.transfer.TransferPendingInfo;
import com.gallavio.room.AppDatabase;

import io.reactivex.Observable;

import java.util.Collection;
import java.util.List;

/**
 * The queue of the items waiting to be downloaded, kept in the PendingDownload table of the app
 * database.
 */
public class PendingDownloadRepository implements PendingTransferRepository<PendingDownload> {

    private static PendingDownloadRepository instance;

    private final PendingDownloadDao dao;

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance. The
     * DAO comes from the database opened with the application context, not with the caller's
     * context.
     */
    public static synchronized PendingDownloadRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PendingDownloadRepository(AppDatabase.getInstance(context.getApplicationContext()).pendingDownloadDao());
        }
        return instance;
    }

    /**
     * Package-private, so code in this package can build a repository over any DAO without going
     * through the singleton.
     */
    PendingDownloadRepository(PendingDownloadDao dao) {
        this.dao = dao;
    }

    @Override
    public Observable<List<PendingDownload>> getAll() {
        // A new list is passed on each time the DAO's stream emits one; converting to Observable
        // drops backpressure handling.
        return dao.getAllDistinct().toObservable();
    }

    @Override
    public PendingDownload getNext() {
        return dao.getNext();
    }

    @Override
    public PendingDownload getNextSmall() {
        return dao.getNextSmall();
    }

    @Override
    public PendingDownload getNextForced() {
        return dao.getNextForced();
    }

    /**
     * The queued download of the item, or null when the item is not queued.
     */
    public PendingDownload get(Long itemId, int refreshableId) {
        return dao.get(itemId, refreshableId);
    }

    public boolean contains(Long itemId, int refreshableId) {
        // One query through get. The answer is only a snapshot, because another thread may change
        // the queue right after.
        return get(itemId, refreshableId) != null;
    }

    public void insert(PendingDownload pendingDownload) {
        dao.insert(pendingDownload);
    }

    public void insertAll(Collection<PendingDownload> pendingDownloads) {
        dao.insertAll(pendingDownloads);
    }

    @Override
    public void update(PendingDownload pendingTransfer) {
        dao.update(pendingTransfer);
    }

    @Override
    public void delete(PendingDownload pendingTransfer) {
        dao.delete(pendingTransfer);
    }

    public void deleteAll(Collection<PendingDownload> pendingDownloads) {
        dao.deleteAll(pendingDownloads);
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    @Override
    public boolean hasFailedTransfers() {
        return dao.hasFailedDownloads();
    }

    @Override
    public void restoreFailedTransfers() {
        dao.restoreFailedDownloads();
    }

    /**
     * Downloads are blocked when the device storage is full.
     */
    @Override
    public boolean hasBlockedTransfers() {
        // This flag is the same one that getTransferPendingInfo scans for, so both report the same
        // blocked state.
        return dao.hasDeviceFullDownloads();
    }

    @Override
    public void restoreBlockedTransfers() {
        dao.restoreDeviceFullDownloads();
    }

    public Observable<Integer> getCount() {
        return dao.getCount().toObservable();
    }

    public Observable<Integer> getCount(int refreshablePluginId) {
        return dao.getCount(refreshablePluginId).toObservable();
    }

    /**
     * The number of queued downloads, the next one and whether some are blocked, at each change of
     * the queue.
     */
    public Observable<TransferPendingInfo> getTransferPendingInfo() {
        // Each emitted list costs one more synchronous dao.getNext() query inside map, run on the
        // thread the stream emits on. The next item therefore follows the DAO's priority order,
        // not the order of the list.
        return dao.getAllDistinct()
                .map(downloads -> {
                    PendingDownload next = dao.getNext();
                    // With no next download the summary carries NO_ITEM_INFO instead of null.
                    // Otherwise the item is described through the plugin registered for its
                    // refreshable id.
                    ItemInfo itemInfo = next == null ? ItemInfo.NO_ITEM_INFO
                            : ItemInfo.from(next.getItemId(), Controller.getInstance()
                                    .getRefreshablePluginManager().getRefreshablePlugin(next.getRefreshableId()));
                    // The scan stops at the first device-full entry, and an empty list leaves
                    // blocked false. Example: three queued downloads where only the second is
                    // device full give a count of 3 and blocked true after two checks.
                    boolean blocked = false;
                    for (PendingDownload download : downloads) {
                        if (download.isDeviceFull()) {
                            blocked = true;
                            break;
                        }
                    }
                    return new TransferPendingInfo(downloads.size(), itemInfo, blocked);
                })
                .toObservable();
    }
}

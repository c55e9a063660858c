/*
 * Forwards the upload queue's operations to PendingUploadDao and exposes its Flowable results as
 * Observables, through the same interface the download queue implements. getInstance builds one
 * shared instance on first use. Besides picking the next upload and editing entries, callers can
 * clear failed or server-full marks and watch a summary recomputed for each emitted list.
 */
package com.gallavio.client.transfer.upload;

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
 * The queue of the items waiting to be uploaded, kept in the PendingUpload table of the app
 * database.
 */
public class PendingUploadRepository implements PendingTransferRepository<PendingUpload> {

    private static PendingUploadRepository instance;

    private final PendingUploadDao dao;

    /**
     * Lazy creation under synchronization, so concurrent first calls still end with one instance.
     * Later calls ignore their context argument.
     */
    public static synchronized PendingUploadRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PendingUploadRepository(AppDatabase.getInstance(context.getApplicationContext()).pendingUploadDao());
        }
        return instance;
    }

    /**
     * Package-private entry point for building a repository over a given DAO outside the
     * singleton.
     */
    PendingUploadRepository(PendingUploadDao dao) {
        this.dao = dao;
    }

    @Override
    public Observable<List<PendingUpload>> getAll() {
        // Each list the DAO's stream emits is passed on; converting to Observable drops
        // backpressure handling.
        return dao.getAllDistinct().toObservable();
    }

    @Override
    public PendingUpload getNext() {
        return dao.getNext();
    }

    @Override
    public PendingUpload getNextSmall() {
        return dao.getNextSmall();
    }

    @Override
    public PendingUpload getNextForced() {
        return dao.getNextForced();
    }

    public void insert(PendingUpload pendingUpload) {
        dao.insert(pendingUpload);
    }

    public void insertAll(Collection<PendingUpload> pendingUploads) {
        dao.insertAll(pendingUploads);
    }

    @Override
    public void update(PendingUpload pendingTransfer) {
        dao.update(pendingTransfer);
    }

    @Override
    public void delete(PendingUpload pendingTransfer) {
        dao.delete(pendingTransfer);
    }

    public void deleteAll(Collection<PendingUpload> pendingUploads) {
        dao.deleteAll(pendingUploads);
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    @Override
    public boolean hasFailedTransfers() {
        return dao.hasFailedUploads();
    }

    @Override
    public void restoreFailedTransfers() {
        // In PendingUploadDao_Impl this is a single UPDATE that clears is_failed on every failed
        // row.
        dao.restoreFailedUploads();
    }

    /**
     * Uploads are blocked when the server storage is full.
     */
    @Override
    public boolean hasBlockedTransfers() {
        return dao.hasServerFullUploads();
    }

    @Override
    public void restoreBlockedTransfers() {
        // In PendingUploadDao_Impl this is a single UPDATE that clears is_server_full on every row
        // that has it.
        dao.restoreServerFullUploads();
    }

    public Observable<Integer> getCount() {
        return dao.getCount().toObservable();
    }

    public Observable<Integer> getCount(int refreshablePluginId) {
        return dao.getCount(refreshablePluginId).toObservable();
    }

    /**
     * The number of queued uploads, the next one and whether some are blocked, at each change of
     * the queue.
     */
    public Observable<TransferPendingInfo> getTransferPendingInfo() {
        // Each emitted list costs one more synchronous getNext query inside map, run on the thread
        // the stream emits on. The next upload therefore follows the DAO's ranking, not the order
        // of the list.
        return dao.getAllDistinct()
                .map(uploads -> {
                    PendingUpload next = dao.getNext();
                    // With no eligible upload the summary carries NO_ITEM_INFO rather than null.
                    ItemInfo itemInfo = next == null ? ItemInfo.NO_ITEM_INFO
                            : ItemInfo.from(next.getItemId(), Controller.getInstance()
                                    .getRefreshablePluginManager().getRefreshablePlugin(next.getRefreshableId()));
                    // The scan ends at the first server-full upload, and an empty list keeps
                    // blocked false. Example: uploads [ok, ok, server full] give a count of 3 and
                    // blocked true.
                    boolean blocked = false;
                    for (PendingUpload upload : uploads) {
                        if (upload.isServerFull()) {
                            blocked = true;
                            break;
                        }
                    }
                    return new TransferPendingInfo(uploads.size(), itemInfo, blocked);
                })
                .toObservable();
    }
}

package com.gallavio.sync;

import java.util.List;
import java.util.Vector;

/**
 * A set of local items kept in sync with the server. A sync manager calls beginSync, reads the
 * local changes (getNextItem for a full sync, getNextNewItem, getNextUpdatedItem and
 * getNextDeletedItem otherwise), hands the server's answers to applyItemsStatus and the server's
 * changes to applyChanges, and ends with endSync.
 */
public interface SyncSource {

    String getName();

    String getType();

    SourceConfig getConfig();

    SyncAnchor getSyncAnchor();

    /**
     * The mode the source syncs in by default.
     */
    int getSyncMode();

    void beginSync(int syncMode, boolean resume) throws SyncException;

    void endSync() throws SyncException;

    SyncItem getNextItem() throws SyncException;

    SyncItem getNextNewItem() throws SyncException;

    SyncItem getNextUpdatedItem() throws SyncException;

    SyncItem getNextDeletedItem() throws SyncException;

    /**
     * Applies the server's changes; each item gets its sync status (0 success) and, when new,
     * the local key it was stored under.
     */
    void applyChanges(Vector<SyncItem> items) throws SyncException;

    /**
     * The server's answers (ItemStatus) for the items sent.
     */
    void applyItemsStatus(Vector items) throws SyncException;

    boolean exchangesBinaries();

    List<String> getPendingOrigins();

    void setPendingOrigins(List<String> pendingOrigins);

    void cancel();
}

/*
 * Sync item status that keeps the SyncItem it reports on and, optionally, the matching remote
 * item. The status key comes from the sync item, and the remote timestamp and remote key are both
 * null when no remote item was given.
 */
package com.gallavio.sapisync;

import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;

/**
 * this class extend ItemStatus with reference to the syncItem involved
 */
public class SapiItemStatus extends ItemStatus {

    private SyncItem syncItem;
    private SapiRemoteItem remoteItem;

    public SapiItemStatus(SyncItem syncItem, int cmdName) {
        this(syncItem, cmdName, null);
    }

    public SapiItemStatus(SyncItem syncItem, int cmdName, SapiRemoteItem remoteItem) {
        // syncItem must be non-null, because its key is read before anything else.
        super(syncItem.getKey(), cmdName);
        this.syncItem = syncItem;
        this.remoteItem = remoteItem;
    }
    
    public SyncItem getSyncItem() {
        return syncItem;
    }

    public String getRemoteItemLastUpdate() {
        if (remoteItem != null){
            return remoteItem.getLastUpdate();
        }
        return null;
    }

    public String getRemoteItemKey() {
        if (remoteItem != null){
            // The remote key reported here is the remote item's guid.
            return remoteItem.getGuid();
        }
        return null;
    }
}

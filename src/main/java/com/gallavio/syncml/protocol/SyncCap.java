package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * The sync types a data store supports.
 */
public class SyncCap {

    private Vector<SyncType> syncTypes = new Vector<SyncType>();

    public Vector<SyncType> getSyncType() {
        return syncTypes;
    }

    public void setSyncType(Vector<SyncType> syncTypes) {
        this.syncTypes = syncTypes;
    }
}

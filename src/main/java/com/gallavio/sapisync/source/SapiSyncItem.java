package com.gallavio.sapisync.source;

import com.gallavio.sync.SyncItem;

/**
 * An item exchanged through SAPI. Besides its local key it carries the server guid, and it
 * describes itself by name, size, media type and last modification.
 */
public abstract class SapiSyncItem extends SyncItem {

    private String guid = null;

    public SapiSyncItem(String key) {
        super(key);
    }

    public SapiSyncItem(String key, String type, char state, String parent) {
        super(key, type, state, parent);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public abstract String getName();

    public abstract long getContentSize();

    public abstract long getLastModified();

    public abstract String getItemMediaType();
}

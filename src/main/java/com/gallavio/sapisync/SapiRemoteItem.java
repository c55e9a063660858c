package com.gallavio.sapisync;

/**
 * The server side of an item the sync has sent or received: its guid and its last update date.
 */
public class SapiRemoteItem {

    private final String guid;
    private final String lastUpdate;

    public SapiRemoteItem(String guid, String lastUpdate) {
        this.guid = guid;
        this.lastUpdate = lastUpdate;
    }

    public String getGuid() {
        return guid;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }
}

package com.gallavio.syncml.spds;

/**
 * The device as the SyncML server knows it: its id (the Source of every message) and whether it
 * speaks WBXML.
 */
public class DeviceConfig {

    private String devID;
    private boolean wbxml;

    public String getDevID() {
        return devID;
    }

    public void setDevID(String devID) {
        this.devID = devID;
    }

    public boolean isWBXML() {
        return wbxml;
    }

    public void setWBXML(boolean wbxml) {
        this.wbxml = wbxml;
    }
}

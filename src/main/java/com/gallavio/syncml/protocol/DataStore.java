/*
 * Plain holder for one data store's description: its source reference, preferred receive and send
 * content types, sync capabilities, maximum GUID size and content type capabilities. DevInf.toXml
 * reads these getters to write one DataStore element, so a field left unset shapes that element.
 */
package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * A data store of the device information: its URI, the content types it receives and sends,
 * its capabilities and sync types.
 */
public class DataStore {

    private SourceRef sourceRef;
    private CTInfo rxPref;
    private CTInfo txPref;
    private SyncCap syncCap;
    /**
     * 0 by default, and DevInf.toXml writes MaxGUIDSize only when the value is above 0, so 0
     * leaves the element out.
     */
    private int maxGUIDSize;
    /**
     * May stay null; DevInf.toXml then writes no CTCap at all.
     */
    private Vector<CTCap> ctCaps;

    public SourceRef getSourceRef() {
        return sourceRef;
    }

    public void setSourceRef(SourceRef sourceRef) {
        this.sourceRef = sourceRef;
    }

    public CTInfo getRxPref() {
        return rxPref;
    }

    public void setRxPref(CTInfo rxPref) {
        this.rxPref = rxPref;
    }

    public CTInfo getTxPref() {
        return txPref;
    }

    public void setTxPref(CTInfo txPref) {
        this.txPref = txPref;
    }

    public SyncCap getSyncCap() {
        return syncCap;
    }

    public void setSyncCap(SyncCap syncCap) {
        this.syncCap = syncCap;
    }

    public int getMaxGUIDSize() {
        return maxGUIDSize;
    }

    public void setMaxGUIDSize(int maxGUIDSize) {
        this.maxGUIDSize = maxGUIDSize;
    }

    public Vector<CTCap> getCTCaps() {
        return ctCaps;
    }

    public void setCTCaps(Vector<CTCap> ctCaps) {
        this.ctCaps = ctCaps;
    }
}

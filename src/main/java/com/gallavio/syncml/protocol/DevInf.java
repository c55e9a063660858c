/*
 * Builds the DevInf 1.2 XML element for a device as one string, from its id, its type and the data
 * stores added to it. toXml walks the data stores in the order they were added and writes each
 * value through element or ctInfo, which pass it through escape; SyncManager reuses escape for its
 * own messages.
 */
package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * The SyncML device information (DevInf 1.2) of a device: its id, its type and its data stores.
 * toXml gives the DevInf element a client sends to the server in a Put.
 */
public class DevInf {

    private String devID;
    private String devTyp;
    private Vector<DataStore> dataStores = new Vector<DataStore>();

    public DevInf(String devID, String devTyp) {
        this.devID = devID;
        this.devTyp = devTyp;
    }

    public String getDevID() {
        return devID;
    }

    public String getDevTyp() {
        return devTyp;
    }

    public Vector<DataStore> getDataStores() {
        return dataStores;
    }

    public void addDataStore(DataStore dataStore) {
        dataStores.addElement(dataStore);
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<DevInf xmlns='syncml:devinf'><VerDTD>1.2</VerDTD>");
        element(sb, "DevID", devID);
        element(sb, "DevTyp", devTyp);
        for (DataStore ds : dataStores) {
            sb.append("<DataStore>");
            // Requires a non-null SourceRef on each data store, or this throws
            // NullPointerException; a null URI inside it gives an empty SourceRef element.
            element(sb, "SourceRef", ds.getSourceRef().getValue());
            if (ds.getMaxGUIDSize() > 0) {
                element(sb, "MaxGUIDSize", String.valueOf(ds.getMaxGUIDSize()));
            }
            ctInfo(sb, "Rx-Pref", ds.getRxPref());
            ctInfo(sb, "Tx-Pref", ds.getTxPref());
            if (ds.getCTCaps() != null) {
                for (CTCap ctCap : ds.getCTCaps()) {
                    sb.append("<CTCap>");
                    // Each CTCap needs a non-null CTInfo here, for the same reason.
                    element(sb, "CTType", ctCap.getCTInfo().getCTType());
                    element(sb, "VerCT", ctCap.getCTInfo().getVerCT());
                    if (ctCap.getProperties() != null) {
                        for (Object property : ctCap.getProperties()) {
                            sb.append("<Property>");
                            // String.valueOf turns any property object into its toString text, and
                            // a null property into the text null.
                            element(sb, "PropName", String.valueOf(property));
                            sb.append("</Property>");
                        }
                    }
                    sb.append("</CTCap>");
                }
            }
            if (ds.getSyncCap() != null) {
                sb.append("<SyncCap>");
                // The SyncCap's vector must not be null; each SyncType becomes its number, e.g.
                // TWO_WAY gives <SyncType>1</SyncType>.
                for (SyncType syncType : ds.getSyncCap().getSyncType()) {
                    element(sb, "SyncType", String.valueOf(syncType.getType()));
                }
                sb.append("</SyncCap>");
            }
            sb.append("</DataStore>");
        }
        sb.append("</DevInf>");
        return sb.toString();
    }

    /**
     * Wraps CTType and VerCT in the given tag, or writes nothing when info is null, so an unset
     * Rx-Pref or Tx-Pref is left out.
     */
    private static void ctInfo(StringBuilder sb, String name, CTInfo info) {
        if (info != null) {
            sb.append('<').append(name).append('>');
            element(sb, "CTType", info.getCTType());
            element(sb, "VerCT", info.getVerCT());
            sb.append("</").append(name).append('>');
        }
    }

    private static void element(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        // & is replaced first so that the & of the entities added afterwards is not escaped again;
        // e.g. a<b&c becomes a&lt;b&amp;c. Quotes are left unchanged.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

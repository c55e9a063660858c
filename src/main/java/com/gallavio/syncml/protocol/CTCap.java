package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * The properties a data store supports for a content type.
 */
public class CTCap {

    private CTInfo ctInfo;
    private Vector properties;

    public CTInfo getCTInfo() {
        return ctInfo;
    }

    public void setCTInfo(CTInfo ctInfo) {
        this.ctInfo = ctInfo;
    }

    public Vector getProperties() {
        return properties;
    }

    public void setProperties(Vector properties) {
        this.properties = properties;
    }
}

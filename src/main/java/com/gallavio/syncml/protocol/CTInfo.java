/*
 * Holds a content type and its version as two plain strings; DataStore uses it for its receive and
 * send preferences, and DevInf writes it as CTType and VerCT elements.
 */
package com.gallavio.syncml.protocol;

/**
 * A content type and its version (text/x-vcard 2.1).
 */
public class CTInfo {

    private String ctType;
    private String verCT;

    public CTInfo() {
    }

    public CTInfo(String ctType, String verCT) {
        this.ctType = ctType;
        this.verCT = verCT;
    }

    public String getCTType() {
        return ctType;
    }

    public void setCTType(String ctType) {
        this.ctType = ctType;
    }

    public String getVerCT() {
        return verCT;
    }

    public void setVerCT(String verCT) {
        this.verCT = verCT;
    }
}

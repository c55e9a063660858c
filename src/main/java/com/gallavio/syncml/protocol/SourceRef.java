package com.gallavio.syncml.protocol;

/**
 * A reference to a data store by its URI.
 */
public class SourceRef {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

package com.gallavio.sapi.models.metadata;

/**
 * SAPI media types, by the name the server gives them in "mediatype".
 */
public enum MetadataType {
    PICTURE("picture"),
    VIDEO("video"),
    AUDIO("audio"),
    FILE("file");

    private final String name;

    MetadataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
